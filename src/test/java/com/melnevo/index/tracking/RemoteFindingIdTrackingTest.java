package com.melnevo.index.tracking;

import static com.melnevo.index.repository.git.GitTestProject.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.git.GitTestProject;
import com.melnevo.index.tracking.index.RemoteTrackingStateIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.server.TestServer;
import com.sun.net.httpserver.HttpServer;

/** New findings take the ids that a second instance, which analysed the code earlier, gave them. */
class RemoteFindingIdTrackingTest {

	/** A Java file with a non-constant public attribute. */
	private static final String JAVA = "package a;\n\npublic class A {\n\tpublic int x;\n}\n";

	/** The time of the first commit of the remote's repository. */
	private static final Instant FIRST = Instant.parse("2026-01-01T10:00:00Z");

	/** The time of the commit that both repositories share. */
	private static final Instant SECOND = Instant.parse("2026-01-01T11:00:00Z");

	/**
	 * The remote found the finding at an earlier commit than the local instance, whose own id would differ; the local
	 * instance takes the remote's id through its lookup routes, authenticated with the shared secret.
	 */
	@Test
	void takesTheRemoteIds(@TempDir Path directory) throws Exception {
		Path remoteRepository = directory.resolve("remote-repository");
		Path localRepository = directory.resolve("local-repository");
		try (Git remoteGit = GitTestProject.initRepository(remoteRepository);
				Git localGit = GitTestProject.initRepository(localRepository)) {
			// Only the remote has A.java at an earlier commit, so only its finding starts there.
			commit(remoteGit, remoteRepository, "src/A.java", JAVA, FIRST);
			commit(remoteGit, remoteRepository, "b.txt", "b", SECOND);
			Files.createDirectories(localRepository.resolve("src"));
			Files.writeString(localRepository.resolve("src/A.java"), JAVA);
			// Adding "." also stages src/A.java, so the local repository's single commit holds
			// both files, at the time of the remote's second commit.
			commit(localGit, localRepository, "b.txt", "b", SECOND);

			IndexLayer remoteLayer = new IndexLayer();
			// The remote neither tracks remotely nor asks anyone.
			TestServer remote = start(remoteLayer, directory.resolve("remote"), remoteRepository, false, "");
			IndexLayer localLayer = new IndexLayer();
			TestServer local = null;
			try {
				// The local instance starts only after the remote has its id, so its lookup can
				// find it.
				String remoteId = awaitFinding(remoteLayer, 2).getId();
				local = start(localLayer, directory.resolve("local"), localRepository, true, remote.baseUrl());
				TrackedFinding finding = awaitFinding(localLayer, 1);
				assertEquals(remoteId, finding.getId());
				// A lookup that succeeds leaves a bloom filter and no opened breaker.
				assertTrue(stateIndex(localLayer).getBloomFilter().isPresent());
				assertTrue(stateIndex(localLayer).getBreakerOpenedTimestamp().isEmpty());
			} finally {
				remote.server().stopServer();
				if (local != null) {
					local.server().stopServer();
				}
			}
		}
	}

	/**
	 * A remote that answers lookups with an error opens the breaker once: the later commits of the first analysis
	 * (each with a new finding) do not reset it and ask the remote again; the finding keeps its local id.
	 */
	@Test
	void opensTheBreakerIfTheRemoteFails(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		// Port 0 takes a free port. Every request gets a 503 with no body (length -1).
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		AtomicInteger requests = new AtomicInteger();
		failing.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		failing.start();
		try (Git git = GitTestProject.initRepository(repository)) {
			// Each of these three commits and the last one adds a class with its own finding,
			// which makes four commits in all.
			for (int i = 0; i < 3; i++) {
				commit(git, repository, "src/A" + i + ".java", JAVA.replace("A", "A" + i), SECOND.plusSeconds(i));
			}
			commit(git, repository, "src/A.java", JAVA, SECOND.plusSeconds(3));
			IndexLayer layer = new IndexLayer();
			TestServer local = start(layer, directory, repository, true,
					"http://127.0.0.1:" + failing.getAddress().getPort());
			try {
				TrackedFinding finding = awaitFinding(layer, 4);
				assertTrue(stateIndex(layer).getBreakerOpenedTimestamp().isPresent());
				// All four commits bring a new finding, yet only one request arrives: the open
				// breaker is kept across the commits.
				assertEquals(1, requests.get());
				// The id is the local one, 32 hex digits.
				assertTrue(finding.getId().matches("[0-9a-f]{32}"));
			} finally {
				local.server().stopServer();
			}
		} finally {
			failing.stop(0);
		}
	}

	/** Commits the file with the time as author and committer time. */
	private static void commit(Git git, Path repository, String path, String content, Instant time) throws Exception {
		Files.createDirectories(repository.resolve(path).getParent());
		Files.writeString(repository.resolve(path), content);
		git.add().addFilepattern(".").call();
		// Fixed author and committer times let both repositories share the commit time SECOND.
		PersonIdent person = new PersonIdent("Dev", "dev@example.com", time, ZoneOffset.UTC);
		git.commit().setMessage("Commit").setAuthor(person).setCommitter(person).call();
	}

	/**
	 * Starts a server with the Java project {@code demo} on the repository, whose remote tracking is enabled or not
	 * and asks the instance at the URL (none if empty).
	 */
	private static TestServer start(IndexLayer indexLayer, Path directory, Path repository, boolean enabled,
			String remoteUrl) throws Exception {
		Properties settings = new Properties();
		// Both instances get the same secret, which authenticates the lookups.
		settings.setProperty("findings.remote-tracking.shared-secret", "shared");
		settings.setProperty("findings.remote-tracking.enabled", String.valueOf(enabled));
		// The URL goes into the project's properties; with an empty string there is no remote to
		// ask.
		return GitTestProject.startServer(indexLayer, directory, repository, GitTestProject.JAVA_PROFILE, "", settings,
				"\"properties\": {\"remote-findings-lookup-url\": \"%s\"},".formatted(remoteUrl));
	}

	/** Waits until the commits of main are analysed and returns the finding of A.java at the last one. */
	private static TrackedFinding awaitFinding(IndexLayer indexLayer, int commits) throws Exception {
		// The project appears only after startup, and getFirst throws on an empty list, so this
		// waits for it.
		await(() -> !indexLayer.openProjectIndex().getAllProjectInfos().isEmpty());
		ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
		CommitDescriptorIndex index = CommitDescriptorIndex.open(indexLayer, project.getInternalId());
		// The findings read as null until the last commit is analysed.
		await(() -> index.getCommitsForBranch("main").size() == commits
				&& findings(indexLayer, project, index.getCommitsForBranch("main").getLast().getCommit()) != null);
		return findings(indexLayer, project, index.getCommitsForBranch("main").getLast().getCommit()).getFirst();
	}

	/** Returns the findings of A.java at the commit, {@code null} if it has none. */
	private static List<TrackedFinding> findings(IndexLayer indexLayer, ProjectInfo project, CommitDescriptor commit)
			throws Exception {
		// One list is returned per requested path; the first is that of A.java.
		return indexLayer.openProjectIndex(project, TrackedFindingsIndex.class, HistoryAccessOption.readCommit(commit))
				.getFindings(List.of(UniformPath.parse("src/A.java"))).getFirst();
	}

	/** Returns the remote tracking state of the project. */
	private static RemoteTrackingStateIndex stateIndex(IndexLayer indexLayer) throws Exception {
		return indexLayer.openProjectIndex(indexLayer.openProjectIndex().getAllProjectInfos().getFirst(),
				RemoteTrackingStateIndex.class, null);
	}
}
