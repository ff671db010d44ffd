package com.melnevo.service.project.analysis_profile;

import static com.melnevo.index.repository.git.GitTestProject.await;
import static com.melnevo.index.repository.git.GitTestProject.commit;
import static com.melnevo.index.repository.git.GitTestProject.initRepository;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.server.TestServer;

/** A Sonar quality profile uploaded to the started server becomes an analysis profile that a project can use. */
class SonarQualityProfileImportServiceTest {

	/** The boundary of the multi-part bodies. */
	private static final String BOUNDARY = "sonar-boundary";

	/** The storage of the server. */
	private final IndexLayer indexLayer = new IndexLayer();

	/**
	 * A Java profile maps its major rule onto the check that implements it (red) and its minor rule under its
	 * deprecated key onto the SonarLint rule; an info rule without enablement is known but not imported, an unknown
	 * rule is unsupported. A profile of a language without SonarLint rules here is refused. A project file naming the
	 * profile, put into the projects folder after the import, creates its project when the folder is read again;
	 * with the defaults off, only the imported check finds something in it.
	 */
	@Test
	void importsProfileUsedByProject(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		Path projects = Files.createDirectories(directory.resolve("projects"));
		Properties settings = new Properties();
		settings.setProperty("projects.directory", projects.toString());
		settings.setProperty("credentials.repo.uri", repository.toUri().toString());
		// Set only around the start, for the server to read then; the one-second reread lets it
		// pick up demo.json quickly. Cleared in finally so later tests start without it.
		System.setProperty("com.melnevo.projects-reread-interval-seconds", "1");
		TestServer server;
		try {
			server = TestServer.start(indexLayer, "admin-key", settings);
		} finally {
			System.clearProperty("com.melnevo.projects-reread-interval-seconds");
		}
		try (Git git = initRepository(repository)) {
			HttpResponse<String> answer = upload(server, "java", """
					<rule><repositoryKey>java</repositoryKey><key>S1941</key><priority>MAJOR</priority></rule>
					<rule><repositoryKey>java</repositoryKey><key>S00112</key><priority>MINOR</priority></rule>
					<rule><repositoryKey>java</repositoryKey><key>S6437</key><priority>INFO</priority></rule>
					<rule><repositoryKey>java</repositoryKey><key>S9999</key><priority>BLOCKER</priority></rule>""");
			assertEquals(200, answer.statusCode(), answer.body());
			// 2 imported: the major and the minor rule. The info rule counts towards the 4 without
			// being imported; S9999 is listed as unsupported.
			assertEquals(JsonUtils.getObjectMapper().readTree("""
					{"importedChecks": 2, "overallChecks": 4, "unsupportedChecks": ["java:S9999"],
					 "profileName": "Sonar way"}"""), JsonUtils.getObjectMapper().readTree(answer.body()));
			// Even with no rules, a python profile is refused with 400.
			answer = upload(server, "python", "");
			assertEquals(400, answer.statusCode(), answer.body());
			assertTrue(answer.body().contains("not supported by Melnevo's SonarLint integration"), answer.body());

			commit(git, repository, "src/A.java", """
					public class A {
						public int x;
						int compute(int input) {
							int result = input * 2;
							if (input < 0) {
								return -1;
							}
							return result;
						}
					}
					""", "Add A");
			// Written only after the import, so the profile "Sonar way" exists when the reread
			// creates the project.
			Files.writeString(projects.resolve("demo.json"), """
					{"version": "PROJECT_CONFIGURATION_VERSION_50", "content": {"publicIds": ["demo"],
					 "profiles": {"Default": "Sonar way"}, "connectors": [{"type": "Git", "options": {
					   "Repository identifier": "code", "Account": "repo", "Default branch name": "main",
					   "Polling interval": "1"}}]}}""");
			// The project only appears once the projects folder has been read again.
			await(() -> !indexLayer.openProjectIndex().getAllProjectInfos().isEmpty());
			ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
			TrackedFindingsIndex findings = indexLayer.openProjectIndex(project, TrackedFindingsIndex.class,
					HistoryAccessOption.readHead("main"));
			// Waits until the findings of src/A.java at the head of main are no longer null.
			await(() -> findings.getFindings(List.of(UniformPath.parse("src/A.java"))).getFirst() != null);
			TrackedFinding finding = findings.getFindings(List.of(UniformPath.parse("src/A.java"))).getFirst()
					.getFirst();
			// Major rules become red through major-enablement=RED.
			assertEquals(List.of("Bad Practice/java:S1941", "4: Move the declaration of \"result\" closer to the "
					+ "code that uses it", "RED"), List.of(finding.getTypeId(),
							((TextRegionLocation) finding.getLocation()).getRawStartLine() + ": " + finding.getMessage(),
							finding.getAssessment().name()));
			// Exactly one finding: no other imported or default check reports on A.java.
			assertEquals(1, findings.getFindings(List.of(UniformPath.parse("src/A.java"))).getFirst().size());
		} finally {
			server.server().stopServer();
		}
	}

	/** Uploads a profile "Sonar way" of the language with the rules; minor rules yellow, major ones red. */
	private static HttpResponse<String> upload(TestServer server, String language, String rules) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<profile><name>Sonar way</name><language>" + language
				+ "</language><rules>" + rules + "</rules></profile>";
		StringBuilder body = new StringBuilder();
		// The embedded quote closes the name and adds a filename, giving name="profile";
		// filename="profile.xml".
		body.append(part("profile\"; filename=\"profile.xml", xml));
		body.append(part("minor-enablement", "YELLOW")).append(part("major-enablement", "RED"));
		// The final boundary ends in "--" to close the multi-part body.
		body.append(part("enable-melnevo-defaults", "false")).append("--" + BOUNDARY + "--\r\n");
		return server.send("POST", "/api/import-sonar-profile", "admin:admin-key",
				"multipart/form-data; boundary=" + BOUNDARY, body.toString());
	}

	/** Returns the multi-part body part of the form field. */
	private static String part(String name, String value) {
		// Multi-part bodies need CRLF line ends and a blank line between the headers and the
		// value.
		return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
	}
}
