package com.melnevo.service.ai;

import static com.melnevo.index.repository.git.GitTestProject.JAVA_PROFILE;
import static com.melnevo.index.repository.git.GitTestProject.await;
import static com.melnevo.index.repository.git.GitTestProject.commit;
import static com.melnevo.index.repository.git.GitTestProject.initRepository;
import static com.melnevo.index.repository.git.GitTestProject.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.ai.AiEngineUsageIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.server.TestServer;
import com.melnevo.stubs.ai.AiModelStandIn;

/** The AI routes answer through the AI engine of the settings (the stand-in) on the analysed code of a project. */
class AiServicesTest {

	/** A Java file with a public attribute in line 4. */
	private static final String CODE = "package a;\n\npublic class A {\n\tpublic int x;\n}\n";

	/**
	 * JUnit creates a new instance per test, so each test gets empty storage; the usage check can
	 * therefore expect exactly one request.
	 */
	private final IndexLayer indexLayer = new IndexLayer();

	private AiModelStandIn standIn;

	private TestServer server;

	private Git git;

	/** Starts the stand-in and the server whose engine {@code plain} is the stand-in, and awaits the findings. */
	@BeforeEach
	void start(@TempDir Path directory) throws Exception {
		standIn = new AiModelStandIn(0, "ai-key");
		Path repository = directory.resolve("repository");
		git = initRepository(repository);
		commit(git, repository, "src/A.java", CODE, "Add A");
		Properties settings = new Properties();
		// The engine's name is the key segment after "ai.engine.", which is why the routes use
		// plain/.
		settings.setProperty("ai.engine.plain.url", standIn.getUrl());
		settings.setProperty("ai.engine.plain.api-key", "ai-key");
		settings.setProperty("ai.engine.plain.chat-model", "plain-chat");
		server = startServer(indexLayer, directory, repository, JAVA_PROFILE, "", settings);
		await(() -> !findings().isEmpty());
	}

	@AfterEach
	void stop() throws Exception {
		server.server().stopServer();
		standIn.close();
		git.close();
	}

	/** The resolution of a finding is the engine's change of the lines around it, as a diff; the use is recorded. */
	@Test
	void resolvesFinding() throws Exception {
		TrackedFinding finding = findings().stream()
				.filter(candidate -> candidate.getMessage().equals("Non-constant public attribute `x`")).findFirst()
				.orElseThrow();
		JsonNode result = new ObjectMapper().readTree(get("plain/findings/" + finding.getId() + "/resolution"));
		assertTrue(result.path("error").isNull(), result.toString());
		// Trailing newlines are ignored on both sides. The old code is the whole five-line file.
		assertEquals(CODE.stripTrailing(), result.at("/oldCode/element/text").asText().stripTrailing());
		assertEquals("package a;\n\npublic class A {\n\tpublic int x;\n}", result.at("/newCode/element/text").asText()
				.lines().skip(1).reduce((first, second) -> first + "\n" + second).orElseThrow());
		assertTrue(result.at("/newCode/element/text").asText().startsWith(
				"Resolve the finding \"Non-constant public attribute `x`\" (" + finding.getGroupName()
						+ ") in lines 4-4 of the file src/A.java."), result.toString());
		assertTrue(result.path("diff").isObject(), result.toString());
		AiEngineUsageIndex usage = indexLayer.openGlobalIndex(AiEngineUsageIndex.class);
		// One resolution is one recorded request. The prompt names the finding and holds the file,
		// so it exceeds 20 tokens.
		assertEquals(1, usage.getUsage("plain").requests());
		assertTrue(usage.getUsage("plain").promptTokens() > 20);
	}

	/** The summary of a file is the engine's answer to the instruction naming the file, with the file's text. */
	@Test
	void summarizesContent() throws Exception {
		assertEquals("Request: Summarize the content of the following code file, which is named 'src/A.java'. "
				+ "Be brief about it.\nThe content has 5 lines and 10 words. It begins with \"package a;\" and ends "
				+ "with \"}\".", get("plain/content/summary?uniform-path=src/A.java"));
	}

	/** An engine that the settings do not name is not found. */
	@Test
	void rejectsUnknownEngine() throws Exception {
		// Only engines named in the settings exist, so "other" gives 404.
		assertEquals(404, server.callAsAdmin("GET",
				"/api/projects/demo/ai/other/content/summary?uniform-path=src/A.java", "admin-key").statusCode());
	}

	/** Returns the findings of src/A.java at the head of main. */
	private List<TrackedFinding> findings() throws Exception {
		// The server holds exactly one project, demo.
		ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
		List<TrackedFinding> findings = indexLayer.openProjectIndex(project, TrackedFindingsIndex.class,
				HistoryAccessOption.readHead("main")).getFindings(
						List.of(UniformPath.parse("src/A.java"))).getFirst();
		// Before analysis the entry may be null. It becomes an empty list, so await keeps polling
		// instead of failing.
		return Objects.requireNonNullElse(findings, List.of());
	}

	/** Calls the AI route of the project {@code demo} below {@code ai/} at the head of main and returns the body. */
	private String get(String route) throws Exception {
		// The t parameter joins an existing query with "&", or starts one with "?". For example,
		// "plain/content/summary?uniform-path=src/A.java" gets "&t=main%3AHEAD".
		byte[] body = server.callAsAdmin("GET", "/api/projects/demo/ai/" + route + (route.contains("?") ? "&" : "?")
				+ "t=" + URLEncoder.encode("main:HEAD", StandardCharsets.UTF_8), "admin-key").body();
		return new String(body, StandardCharsets.UTF_8);
	}
}
