package com.melnevo.index.repository.sap.abapsystem.repository;

import static com.melnevo.index.repository.git.GitTestProject.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.RepositoryContentIndex;
import com.melnevo.index.repository.status.ProjectConnectorStatus.EConnectorStatus;
import com.melnevo.index.repository.status.ProjectConnectorStatusIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.server.TestServer;

/** The started server analyses the ABAP sources that the SAP importer stand-in exports for an ABAP connector. */
class AbapConnectorTest {

	/** A report with a modification block made on system DEV and one made on system QAS. */
	private static final String REPORT = """
			REPORT zdemo.
			*{   INSERT         DEVK900012          1
			WRITE 'dev'.
			*}   INSERT
			*{   INSERT         QASK900034          1
			WRITE 'qas'.
			*}   INSERT
			""";

	/** The storage of the server. */
	private final IndexLayer indexLayer = new IndexLayer();

	/**
	 * The exported sources reach the analysis with their metadata, the connector shows the SAP connection's state,
	 * generated code and modifications of systems that the pattern does not match are not analysed, and a changed
	 * source comes in at the next export and poll.
	 */
	@Test
	void analysesExportedSources(@TempDir Path directory) throws Exception {
		// Only the report has a metadata file; it is expected at the first commit with its content
		// unchanged.
		Path sources = Files.createDirectories(directory.resolve("sources"));
		Files.writeString(sources.resolve("zdemo.prog.abap"), REPORT);
		Files.writeString(sources.resolve("zdemo.prog.abap.metadata"), "{\"type\": \"PROG\"}");
		// The second line marks this report as generated, so it is expected to have no content at
		// the first commit.
		Files.writeString(sources.resolve("zgen.prog.abap"), "REPORT zgen.\n*$*$ Generated\n");
		TestServer server = startServer(directory, sources);
		try {
			ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
			CommitDescriptorIndex commits = CommitDescriptorIndex.open(indexLayer, project.getInternalId());
			// Also waiting for the token element means the assertions below run only once the
			// report has been analysed, not merely listed as a commit.
			await(() -> commits.getCommitsForBranch("master").size() == 1 && indexLayer
					.openProjectIndex(project, TokenElementIndex.class, HistoryAccessOption.readHead("master"))
					.getTokenElementByPath(UniformPath.parse("zdemo.prog.abap")) != null);
			CommitDescriptor first = commits.getCommitsForBranch("master").getFirst().getCommit();
			String report = content(project, first, "zdemo.prog.abap");
			// The block of QAS, a system the pattern DEV does not match, stays in as lines of
			// blanks. The line count therefore equals that of the export, and the other lines keep
			// their positions.
			assertEquals(REPORT.lines().count(), report.lines().count());
			// Dropping the lines of only spaces leaves the DEV block alone: the 7 exported lines
			// become 4.
			assertEquals("REPORT zdemo.\n*{   INSERT         DEVK900012          1\nWRITE 'dev'.\n*}   INSERT\n",
					report.replaceAll("(?m)^ +\n", ""));
			assertEquals("{\"type\": \"PROG\"}", content(project, first, "zdemo.prog.abap.metadata"));
			assertNull(content(project, first, "zgen.prog.abap"));
			assertEquals(EConnectorStatus.HEALTHY, indexLayer
					.openProjectIndex(project, ProjectConnectorStatusIndex.class, null).getStatus("abap").status());

			// The next export and poll, both once a second, turn this change into a second commit.
			Files.writeString(sources.resolve("zdemo.prog.abap"), "REPORT zdemo.\nWRITE 'changed'.\n");
			await(() -> commits.getCommitsForBranch("master").size() == 2);
			// The commit count reaching 2 is not relied on to mean the new content is readable, so
			// the content is awaited too.
			await(() -> content(project, commits.getCommitsForBranch("master").getLast().getCommit(),
					"zdemo.prog.abap") != null);
			assertNotNull(content(project, commits.getCommitsForBranch("master").getLast().getCommit(),
					"zdemo.prog.abap"));
		} finally {
			// The polling interval is a JVM-wide property, so it is cleared here to keep it out of
			// other tests.
			System.clearProperty("com.melnevo.abap_connector.debug.polling_interval");
			server.server().stopServer();
		}
	}

	/**
	 * While the SAP connection's export fails, the connector shows the SAP connection's error instead of its own
	 * failure to open the missing repository.
	 */
	@Test
	void showsFailedExport(@TempDir Path directory) throws Exception {
		// The folder is never created, so every export fails.
		TestServer server = startServer(directory, directory.resolve("missing"));
		try {
			ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
			ProjectConnectorStatusIndex statuses = indexLayer.openProjectIndex(project,
					ProjectConnectorStatusIndex.class, null);
			// The status is null until the connector first reports, hence the null check before
			// reading it.
			await(() -> statuses.getStatus("abap") != null
					&& statuses.getStatus("abap").status() == EConnectorStatus.ERROR);
			// The message names the source folder, so it is the SAP connection's error, not the
			// one from opening the repository.
			assertEquals("The source folder " + directory.resolve("missing") + " does not exist.",
					statuses.getStatus("abap").message());
		} finally {
			System.clearProperty("com.melnevo.abap_connector.debug.polling_interval");
			server.server().stopServer();
		}
	}

	/**
	 * Starts the server with the project {@code demo}, whose ABAP connector {@code abap} (polled every second) reads
	 * the SAP connection {@code sid}, which exports the source folder every second; modifications of system DEV are
	 * analysed.
	 */
	private TestServer startServer(Path directory, Path sources) throws Exception {
		Path projects = Files.createDirectories(directory.resolve("projects"));
		// "abap" is the key used to look up the connector's status, and "sid" selects the sap.sid
		// settings below.
		Files.writeString(projects.resolve("demo.json"), """
				{"version": "PROJECT_CONFIGURATION_VERSION_50", "content": {"publicIds": ["demo"],
				 "profiles": {"Default": {"version": "ANALYSIS_PROFILE_VERSION_195",
				   "content": {"name": "ABAP", "languages": ["ABAP"], "tools": []}}},
				 "connectors": [{"type": "ABAP Git", "options": {"Repository identifier": "abap",
				   "SAP connection": "sid", "Modification system IDs": "DEV"}}]}}
				""");
		Properties settings = new Properties();
		settings.setProperty("projects.directory", projects.toString());
		settings.setProperty("repository.clone-directory", directory.resolve("clones").toString());
		settings.setProperty("sap.sid.source-folder", sources.toString());
		settings.setProperty("sap.sid.import-interval", "1");
		// This is a system property rather than a server setting; each test clears it in its
		// finally block.
		System.setProperty("com.melnevo.abap_connector.debug.polling_interval", "1");
		return TestServer.start(indexLayer, "admin-key", settings);
	}

	/**
	 * Returns null for a path without content at the commit, as for the generated report.
	 */
	private String content(ProjectInfo project, CommitDescriptor commit, String path) throws Exception {
		return indexLayer.openProjectIndex(project, RepositoryContentIndex.class, HistoryAccessOption.readCommit(commit))
				.getContent(path);
	}
}
