package com.melnevo.service.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.index.MetaIndex;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.git.GitTestProject;
import com.melnevo.index.repository.status.ProjectConnectorStatus.EConnectorStatus;
import com.melnevo.index.repository.status.ProjectConnectorStatusIndex;
import com.melnevo.server.TestServer;

/**
 * The connector routes on a project whose Git connector {@code code} the analysis read, to which an ABAP connector
 * {@code abap} (with a stored status) and a Git connector {@code broken} (whose account has no credentials) were added.
 * Both Git connectors have the findings integration option, turned off.
 */
class ProjectConnectorsServiceTest {

	private static final String ROUTE = "/api/projects/demo/connectors/";

	/** The voting option of the Git connectors. */
	private static final String FINDINGS_OPTION = "Enable findings integration";

	/** The storage of the server. */
	private static final IndexLayer INDEX_LAYER = new IndexLayer();

	private static TestServer server;

	private static ProjectInfo project;

	/** Starts the server, waits until the analysis ran and adds the two connectors to the stored configuration. */
	@BeforeAll
	static void startServer(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		GitTestProject.createRepository(repository).close();
		// This fragment is spliced into the options of the code connector, hence its trailing
		// comma; it sets the findings option to false from the start.
		server = GitTestProject.startServer(INDEX_LAYER, directory, repository, GitTestProject.JAVA_PROFILE, "\"" + FINDINGS_OPTION + "\": \"false\",");
		project = INDEX_LAYER.openProjectIndex().getAllProjectInfos().getFirst();
		ProjectConnectorStatusIndex statuses = INDEX_LAYER.openProjectIndex(project, ProjectConnectorStatusIndex.class,
				null);
		// Waits until the analysis has read code before the stored configuration is changed
		// underneath it.
		GitTestProject.await(() -> statuses.getStatus("code") != null
				&& statuses.getStatus("code").status() == EConnectorStatus.HEALTHY);

		MetaIndex metaIndex = INDEX_LAYER.openNonHistorizedProjectIndex(MetaIndex.class, project);
		// The configuration is edited as a JSON tree and turned back into a ProjectConfiguration,
		// so setValue stores the typed value.
		ObjectNode configuration = JsonUtils.getObjectMapper().valueToTree(metaIndex.getValue(ProjectConfiguration.class));
		configuration.withArray("connectors").add(JsonUtils.deserializeFromJson("""
				{"type": "ABAP Git", "options": {"Repository identifier": "abap", "SAP connection": "S1"}}"""));
		// Added after abap, this is the third connector, the number the voting error names as
		// "Connector 3".
		configuration.withArray("connectors").add(JsonUtils.deserializeFromJson("""
				{"type": "Git", "options": {"Repository identifier": "broken", "Account": "unknown",
				 "Default branch name": "main", "%s": "false"}}""".formatted(FINDINGS_OPTION)));
		metaIndex.setValue(JsonUtils.getObjectMapper().treeToValue(configuration, ProjectConfiguration.class),
				ProjectConfiguration.class);
		// The status is stored by hand, which gives abap the WARNING row the statuses test
		// expects.
		statuses.storeConnectorStatus("abap", EConnectorStatus.WARNING, "Objects skipped");
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.server().stopServer();
	}

	/**
	 * Each stored status is a row with the connector's type; the ABAP connector's row is followed by one of its SAP
	 * connection, an error as the server configures no SAP system.
	 */
	@Test
	void statusesListConnectorsAndSapConnection() throws Exception {
		List<String> rows = new ArrayList<>();
		for (JsonNode row : json(call("GET", ROUTE + "statuses"))) {
			rows.add(String.join("|", row.get("connectorIdentifier").asText(), row.get("connectorType").asText(),
					row.get("status").asText(), row.get("message").asText(), row.get("statusSource").asText()));
		}
		// Rows keep the server's order: abap before code, each SAP connection row right after its
		// connector's row; an empty message joins as nothing between the bars.
		assertEquals(List.of("abap|ABAP Git|WARNING|Objects skipped|CONNECTOR",
				"abap|ABAP Git|ERROR|The SAP connection 'S1' is not configured on the server.|SAP_CONNECTION",
				"code|Git|HEALTHY||CONNECTOR"), rows);
	}

	/**
	 * Enabling validates each connector with the option: the valid one is changed and stored although the other fails,
	 * which the answer lists. Disabling needs no validation.
	 */
	@Test
	void votingOptionIsSetOnConnectorsThatHaveIt() throws Exception {
		HttpResponse<byte[]> enabled = call("PUT", ROUTE + "voting-options/FINDINGS_INTEGRATION");
		// The answer is 400 although code was changed, because one connector failed validation.
		assertEquals(400, enabled.statusCode());
		JsonNode errors = json(enabled).get("errorList");
		assertEquals(1, errors.size());
		// Connectors are numbered from 1 in configuration order: code, abap, broken.
		assertTrue(errors.get(0).asText().startsWith("Connector 3 (Git): No credentials named 'unknown'"));
		// Values follow configuration order, code then broken; broken stays false because its
		// validation failed.
		assertEquals(List.of("true", "false"), findingsOptionValues());

		// Disabling skips validation, so broken changes too and the answer is 204.
		assertEquals(204, call("PUT", ROUTE + "voting-options/FINDINGS_INTEGRATION?enable=false").statusCode());
		assertEquals(List.of("false", "false"), findingsOptionValues());
	}

	/** A local repository has no clone to delete; an ABAP connector is not Git-based; an unknown one is not found. */
	@Test
	void localCloneIsNotDeletedForLocalRepositoryOrOtherConnectors() throws Exception {
		// code is a local repository, so it has no clone, and the answer is 400 rather than 404.
		HttpResponse<byte[]> local = call("DELETE", ROUTE + "code/local-clone");
		assertEquals(400, local.statusCode());
		assertEquals(400, call("DELETE", ROUTE + "abap/local-clone").statusCode());
		assertEquals(404, call("DELETE", ROUTE + "unknown/local-clone").statusCode());
	}

	/** Returns the values of the findings integration option of the connectors that have it. */
	private static List<String> findingsOptionValues() throws Exception {
		// abap has no findings option; its null value is dropped, leaving one value per Git
		// connector.
		return INDEX_LAYER.openNonHistorizedProjectIndex(MetaIndex.class, project).getValue(ProjectConfiguration.class)
				.getConnectors().stream().map(connector -> connector.getOptionValue(FINDINGS_OPTION))
				.filter(value -> value != null).toList();
	}

	private static HttpResponse<byte[]> call(String method, String path) throws Exception {
		return server.callAsAdmin(method, path, "admin-key");
	}

	private static JsonNode json(HttpResponse<byte[]> response) throws Exception {
		return JsonUtils.deserializeFromJson(new String(response.body(), StandardCharsets.UTF_8));
	}
}
