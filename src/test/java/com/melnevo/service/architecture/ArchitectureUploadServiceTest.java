package com.melnevo.service.architecture;

import static com.melnevo.index.repository.git.GitTestProject.JAVA_PROFILE;
import static com.melnevo.index.repository.git.GitTestProject.await;
import static com.melnevo.index.repository.git.GitTestProject.commit;
import static com.melnevo.index.repository.git.GitTestProject.initRepository;
import static com.melnevo.index.repository.git.GitTestProject.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.server.TestServer;

/** Architecture uploads through the started server on a project analysing a Git repository. */
class ArchitectureUploadServiceTest {

	/** An architecture of two components where the first may use the second. */
	private static final String ARCHITECTURE = "<conqat-architecture><component name=\"ui\"><code-mapping "
			+ "regex=\"src/ui/.*\"/></component><component name=\"core\"/><allow source=\"ui\" target=\"core\"/>"
			+ "</conqat-architecture>";

	/** The boundary of the multi-part bodies. */
	private static final String BOUNDARY = "architecture-boundary";

	/** The storage of the server. */
	private final IndexLayer indexLayer = new IndexLayer();

	/**
	 * An uploaded architecture becomes an upload commit on its branch (repository log, text element), is listed and
	 * read back with its creator, is not stored again when uploaded again, and is deleted at its commit; an
	 * architecture from the editor's JSON is stored as XML and deleted at all its commits; a file without the
	 * architecture extension and inconsistent architectures are refused.
	 */
	@Test
	void uploadsListsAndDeletesArchitecture(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		try (Git git = initRepository(repository)) {
			commit(git, repository, "src/A.java", "class A {}\n", "Add A");
			TestServer server = startServer(indexLayer, directory, repository);
			try {
				ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
				// One minute ahead of now, so the upload commit is newer than the repository's
				// commit on main.
				long timestamp = System.currentTimeMillis() + 60_000;
				CommitDescriptor uploadCommit = new CommitDescriptor("main", timestamp);
				String route = "architectures?t=main:" + timestamp + "&message=First";

				assertEquals(204, upload(server, route, "arch/system.architecture", ARCHITECTURE).statusCode());
				// Uploads are analysed asynchronously. The stored text can only be read once the
				// log holds the upload commit.
				await(() -> indexLayer.openProjectIndex(project, RepositoryLogIndex.class, null)
						.getEntry(uploadCommit) != null);
				String stored = indexLayer.openProjectIndex(project, TokenElementIndex.class,
						HistoryAccessOption.readCommit(uploadCommit))
						.getTokenElementByPath(UniformPath.parse("arch/system.architecture")).getText();
				// Storing adds the uploader and the commit timestamp as attributes of the XML.
				assertTrue(stored.contains("created-by=\"admin\" creation-date=\"" + timestamp + "\""), stored);
				assertTrue(stored.contains("<allow source=\"ui\" target=\"core\"/>"), stored);

				String list = call(server, "GET", "architecture-uploads", "").body();
				assertTrue(list.contains("\"message\":\"First\""), list);
				assertTrue(list.contains("arch/system.architecture"), list);
				String readBack = call(server, "GET", "architecture-uploads/main:" + timestamp, "").body();
				assertTrue(readBack.contains("\"user\":\"admin\""), readBack);

				// the same upload again on a later commit stores nothing
				assertEquals(204, upload(server, "architectures?t=main:" + (timestamp + 10), "arch/system.architecture",
						ARCHITECTURE).statusCode());
				// An unchanged list shows that no second upload commit was made.
				assertEquals(list, call(server, "GET", "architecture-uploads", "").body());

				// Refused for the file name alone; the content is the valid architecture.
				HttpResponse<String> wrongName = upload(server, route, "arch/system.xml", ARCHITECTURE);
				assertEquals(400, wrongName.statusCode());
				HttpResponse<String> unknownComponent = upload(server, route, "arch/system.architecture",
						ARCHITECTURE.replace("target=\"core\"", "target=\"db\""));
				assertEquals(400, unknownComponent.statusCode());
				assertTrue(unknownComponent.body().contains("unknown components"), unknownComponent.body());

				String json = "{\"uniformPath\": \"arch/editor.architecture\", \"architecture\": {\"components\": "
						+ "[{\"name\": \"all\", \"codeRegexes\": [\"src/.*\"]}], \"policies\": []}}";
				// A policy naming an unknown component is refused, and nothing is stored, so the
				// same timestamp is accepted on the next line.
				assertEquals(400, call(server, "PUT", "architectures?t=main:" + (timestamp + 30),
						json.replace("[]}}", "[{\"source\": \"all\", \"target\": \"db\"}]}}")).statusCode());
				assertEquals(204, call(server, "PUT", "architectures?t=main:" + (timestamp + 30), json).statusCode());
				String editorUpload = call(server, "GET", "architecture-uploads/main:" + (timestamp + 30), "").body();
				// The XML sits inside a JSON string, so its quotes appear escaped.
				assertTrue(editorUpload.contains("<code-mapping regex=\\\"src/.*\\\"/>"), editorUpload);
				assertEquals(204, call(server, "DELETE", "architectures/all-commits/arch/editor.architecture", "")
						.statusCode());
				assertEquals(404, call(server, "GET", "architecture-uploads/main:" + (timestamp + 30), "").statusCode());

				// Deletes only at the upload's own commit. The editor upload was removed at all
				// its commits above.
				assertEquals(204, call(server, "DELETE", "architectures/arch/system.architecture?t=main:" + timestamp,
						"").statusCode());
				assertEquals(404, call(server, "GET", "architecture-uploads/main:" + timestamp, "").statusCode());
				// the upload commit is gone: its branch is rolled back
				await(() -> indexLayer.openProjectIndex(project, TokenElementIndex.class, HistoryAccessOption
						.readCommit(new CommitDescriptor("main", timestamp + 20)))
						.getTokenElementByPath(UniformPath.parse("arch/system.architecture")) == null);
			} finally {
				server.server().stopServer();
			}
		}
	}

	/**
	 * Saved to all important branches, an upload becomes an upload commit on its own branch, the default branch and
	 * each branch of the repository that the connector's important-branch patterns match.
	 */
	@Test
	void savesToAllImportantBranches(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		try (Git git = initRepository(repository)) {
			commit(git, repository, "src/A.java", "class A {}\n", "Add A");
			git.branchCreate().setName("release/1").call();
			git.branchCreate().setName("feature").call();
			TestServer server = startServer(indexLayer, directory, repository, JAVA_PROFILE,
					"\"Important Branches\": \"release/.*\",");
			try {
				long timestamp = System.currentTimeMillis() + 60_000;
				assertEquals(204, upload(server, "architectures?t=feature:" + timestamp
						+ "&save-to-all-important-branches=true", "system.architecture", ARCHITECTURE).statusCode());
				for (String branch : List.of("feature", "main", "release/1")) {
					assertEquals(200, call(server, "GET", "architecture-uploads/" + branch + ":" + timestamp, "")
							.statusCode(), branch);
				}
				// Counts the occurrences of "commit" keys: three entries split the body into four
				// pieces.
				assertEquals(3, call(server, "GET", "architecture-uploads", "").body().split("\"commit\"").length - 1);
			} finally {
				server.server().stopServer();
			}
		}
	}

	/**
	 * An upload older than the newest of its branch rolls the branch back; once the rollback is done, it and the newer
	 * one are analysed in order, without a further upload.
	 */
	@Test
	void olderUploadRollsBackOnceAndBothAreAnalysed(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		try (Git git = initRepository(repository)) {
			commit(git, repository, "src/A.java", "class A {}\n", "Add A");
			TestServer server = startServer(indexLayer, directory, repository);
			try {
				ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
				RepositoryLogIndex log = indexLayer.openProjectIndex(project, RepositoryLogIndex.class, null);
				long timestamp = System.currentTimeMillis() + 60_000;
				List<CommitDescriptor> uploads = List.of(new CommitDescriptor("main", timestamp),
						new CommitDescriptor("main", timestamp - 30_000));
				for (CommitDescriptor upload : uploads) {
					assertEquals(204, upload(server, "architectures?t=" + upload.toServiceCallFormat(),
							"arch/" + upload.getTimestamp() + ".architecture", ARCHITECTURE).statusCode());
					// Waits until the newer upload is analysed before sending the older one, so
					// the older one must roll the branch back.
					if (upload == uploads.getFirst()) {
						await(() -> log.getEntry(upload) != null);
					}
				}
				for (CommitDescriptor upload : uploads) {
					// Both must be analysed after one rollback, with no further upload to trigger
					// them.
					await(() -> log.getEntry(upload) != null);
				}
				// the newer upload is analysed on top of the older one
				assertTrue(indexLayer.openProjectIndex(project, TokenElementIndex.class, HistoryAccessOption
						.readCommit(uploads.getFirst())).getTokenElementByPath(UniformPath.parse("arch/"
								+ uploads.getLast().getTimestamp() + ".architecture")) != null);
			} finally {
				server.server().stopServer();
			}
		}
	}

	/**
	 * Uploads and deletes in quick succession, several older than the newest upload, end as their order reads: the
	 * rollbacks they cause neither analyse a commit twice nor stop at an upload that a later delete removed.
	 */
	@Test
	void uploadsAndDeletesInQuickSuccession(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		try (Git git = initRepository(repository)) {
			// JGit gives the commit time in seconds. Adding one second in milliseconds puts every
			// upload after that commit.
			long time = commit(git, repository, "src/A.java", "class A {}\n", "Add A").getCommitTime() * 1000L + 1000;
			TestServer server = startServer(indexLayer, directory, repository);
			try {
				String editor = "{\"uniformPath\": \"arch/editor.architecture\", \"architecture\": {\"components\": "
						+ "[{\"name\": \"all\", \"codeRegexes\": [\"src/.*\"]}], \"policies\": []}}";
				// List.of evaluates its arguments in order, so the seven calls are sent one after
				// another, each awaited for its status but not for analysis.
				List<Integer> statuses = List.of(
						upload(server, "architectures?t=main:" + time, "arch/layers.architecture", ARCHITECTURE)
								.statusCode(),
						upload(server, "architectures?t=main:" + (time + 5), "feature.architecture", ARCHITECTURE)
								.statusCode(),
						call(server, "PUT", "architectures?t=main:" + (time + 20), editor).statusCode(),
						call(server, "PUT", "architectures", editor.replace("editor", "layers").replace("all", "core"))
								.statusCode(),
						call(server, "DELETE", "architectures/feature.architecture?t=main:" + (time + 40), "")
								.statusCode(),
						call(server, "DELETE", "architectures/arch/layers.architecture?t=main:" + (time + 10), "")
								.statusCode(),
						call(server, "DELETE", "architectures/all-commits/arch/editor.architecture", "").statusCode());
				assertEquals(Collections.nCopies(7, 204), statuses);
				// The end state at the head: arch/layers.architecture exists and
				// feature.architecture does not. "%2F" keeps the slash inside one path segment.
				await(() -> call(server, "GET", "tokens/debug/content/arch%2Flayers.architecture?t=main:HEAD", "")
						.statusCode() == 200
						&& call(server, "GET", "tokens/debug/content/feature.architecture?t=main:HEAD", "")
								.statusCode() == 404);
			} finally {
				server.server().stopServer();
			}
		}
	}

	/** Uploads the architecture as the multi-part file part of the name. */
	private static HttpResponse<String> upload(TestServer server, String route, String name, String architecture)
			throws Exception {
		// The part's name is the uniform path of the upload. Multipart needs CRLF line ends and a
		// closing boundary followed by "--".
		String body = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n" + architecture + "\r\n--" + BOUNDARY + "--\r\n";
		return send(server, "POST", route, "multipart/form-data; boundary=" + BOUNDARY, body);
	}

	/** Calls the route of the project {@code demo} as administrator with a JSON body. */
	private static HttpResponse<String> call(TestServer server, String method, String route, String body)
			throws Exception {
		return send(server, method, route, "application/json", body);
	}

	/** Calls the route of the project {@code demo} as administrator. */
	private static HttpResponse<String> send(TestServer server, String method, String route, String contentType,
			String body) throws Exception {
		// Every route of this class is below the project demo.
		return server.send(method, "/api/projects/demo/" + route, "admin:admin-key", contentType, body);
	}
}
