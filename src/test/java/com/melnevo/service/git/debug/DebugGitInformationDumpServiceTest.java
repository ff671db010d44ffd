package com.melnevo.service.git.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.conqat.engine.commons.util.JsonUtils;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.debug.DebugDumperRegistry;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.GitTestProject;
import com.melnevo.server.TestServer;

/** The Git debug routes on a project whose Git repository (branches main and feature) the analysis read. */
class DebugGitInformationDumpServiceTest {

	/**
	 * Routes append the connector name "code" or the dump paths to this prefix.
	 */
	private static final String ROUTE = "/api/projects/demo/git/debug/information/";

	/** The storage of the server. */
	private static final IndexLayer INDEX_LAYER = new IndexLayer();

	/**
	 * Shared by all tests, so no test may leave the repository or the dump request changed.
	 */
	private static TestServer server;

	private static Git git;

	/** The Git repository information of the connector {@code code}. */
	private static GitRepositoryInfoIndex infoIndex;

	/** Starts the server and waits until the analysis labeled the three commits. */
	@BeforeAll
	static void analyseRepository(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		// The repository holds "Add a" and "Add c" on main and "Change a" on feature, branched
		// from "Add a".
		git = GitTestProject.createRepository(repository);
		server = GitTestProject.startServer(INDEX_LAYER, directory, repository);
		// The index is named after the connector "code".
		infoIndex = INDEX_LAYER.openProjectStorageSystem(INDEX_LAYER.openProjectIndex().getAllProjectInfos().getFirst())
				.openProjectIndex(GitRepositoryInfoIndex.class, GitRepositoryInfoIndex.createIndexName("code"), null);
		// Three labeled commits mean all commits of both branches were analysed.
		GitTestProject.await(() -> infoIndex.getBranchNamesByCommitName().size() == 3);
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.server().stopServer();
		git.close();
	}

	/**
	 * The commits are listed by time with their parents; the analysis labeled each with the branch its commit tree
	 * analyses it on (the shared first commit on main), and main claims commits before feature.
	 */
	@Test
	void informationShowsLabelsConsistentWithCommitTree() throws Exception {
		JsonNode information = json(call("GET", ROUTE + "code").body());
		Map<String, String> treeBranches = new LinkedHashMap<>();
		List<String> messages = new ArrayList<>();
		for (JsonNode commit : information.get("commits")) {
			treeBranches.put(commit.get("name").asText(), commit.get("branchName").asText());
			messages.add(commit.get("message").asText().trim());
		}
		// Ordered by commit time.
		assertEquals(List.of("Add a", "Add c", "Change a"), messages);
		// The shared first commit is labeled main, not feature.
		assertEquals(List.of("main", "main", "feature"), List.copyOf(treeBranches.values()));
		assertEquals(treeBranches, pairs(information.get("branchNamesByCommitName")));
		List<String> commitNames = List.copyOf(treeBranches.keySet());
		// "Change a" has "Add a" as its first parent, which is where feature branched off.
		assertEquals(List.of(commitNames.getFirst()),
				List.of(information.get("commits").get(2).get("parentNames").get(0).asText()));
		// main's head is "Add c", the second commit. feature's head is "Change a", the third.
		Map<String, String> heads = pairs(information.get("branchesWithHeadCommit"));
		assertEquals(List.of("main", "feature"), List.copyOf(heads.keySet()));
		assertEquals(List.of(commitNames.get(1), commitNames.get(2)), List.copyOf(heads.values()));
		assertEquals("main", information.get("defaultBranchName").asText());

		// An unknown connector is answered with 400, not 404.
		assertEquals(400, call("GET", ROUTE + "unknown").statusCode());
	}

	/**
	 * Without the debug dumper's system properties the trigger answers 501; with them the request is stored, and the
	 * next commit tree expansion writes the dump and withdraws the request.
	 */
	@Test
	void triggeredDumpIsWrittenOnNextExpansion(@TempDir Path dumps) throws Exception {
		// Refused without the properties, and no request is stored.
		assertEquals(501, call("POST", ROUTE + "code/trigger-full-dump").statusCode());
		assertFalse(infoIndex.isDebugDumpRequested());

		System.setProperty(DebugDumperRegistry.ENABLED_PROPERTY, "true");
		System.setProperty(DebugDumperRegistry.PATH_PROPERTY, dumps.toString());
		// A regex over project names, so "demo" matches through the alternation.
		System.setProperty(DebugDumperRegistry.PROJECTS_PROPERTY, "(other|demo)");
		try {
			assertEquals(200, call("POST", ROUTE + "code/trigger-full-dump").statusCode());
			Path directory = dumps.resolve("demo").resolve("git_triggered_rollback");
			// Done when the dump directory exists and the stored request has been withdrawn.
			GitTestProject.await(() -> Files.isDirectory(directory) && !infoIndex.isDebugDumpRequested());
			try (Stream<Path> files = Files.list(directory)) {
				// Only one dump is expected in the directory.
				JsonNode dump = json(Files.readAllBytes(files.findFirst().orElseThrow()));
				assertEquals(infoIndex.getBranchNamesByCommitName(),
						JsonUtils.getObjectMapper().convertValue(dump.get("branchNamesByCommitName"), Map.class));
				// One log line per commit, so 3.
				assertEquals(3, dump.get("repository").get("gitLog").asText().lines().count());
			}
		} finally {
			System.clearProperty(DebugDumperRegistry.ENABLED_PROPERTY);
			System.clearProperty(DebugDumperRegistry.PATH_PROPERTY);
			System.clearProperty(DebugDumperRegistry.PROJECTS_PROPERTY);
		}
	}

	/**
	 * The project's zip holds a dump per Git connector, named by the connector: its branches with their heads and
	 * the log of its commits (commit, parents, time, subject); the repository's zip is named by the repository.
	 */
	@Test
	void zipDumpsHoldBranchesAndLog() throws Exception {
		// One entry per Git connector, named after the connector.
		Map<String, byte[]> entries = unzip(call("GET", ROUTE + "git-dump").body());
		assertEquals(List.of("code.json"), List.copyOf(entries.keySet()));
		JsonNode dump = json(entries.get("code.json"));
		String main = git.getRepository().resolve("main").name();
		String feature = git.getRepository().resolve("feature").name();
		assertEquals(Map.of("main", main, "feature", feature),
				JsonUtils.getObjectMapper().convertValue(dump.get("headCommitsByBranchName"), Map.class));
		List<String> log = dump.get("gitLog").asText().lines().toList();
		// 81 characters are the 40-character commit name, a space and the 40-character first
		// parent. main~1 is "Add a".
		assertEquals(feature + " " + git.getRepository().resolve("main~1").name(), log.getFirst().substring(0, 81));
		assertTrue(log.getFirst().endsWith(" Change a"));

		HttpResponse<byte[]> repositoryDump = call("GET", ROUTE + "git-dump/code");
		assertTrue(repositoryDump.headers().firstValue("Content-Disposition").orElseThrow()
				.contains("git-dump-code.zip"));
		assertEquals(List.of("code.json"), List.copyOf(unzip(repositoryDump.body()).keySet()));
	}

	private static HttpResponse<byte[]> call(String method, String path) throws Exception {
		return server.callAsAdmin(method, path, "admin-key");
	}

	private static JsonNode json(byte[] bytes) throws Exception {
		return JsonUtils.deserializeFromJson(new String(bytes, StandardCharsets.UTF_8));
	}

	/** Returns the pairs of a serialized pair list, in order. */
	private static Map<String, String> pairs(JsonNode pairList) {
		Map<String, String> pairs = new LinkedHashMap<>();
		// Each serialized pair carries its values as "first" and "second".
		pairList.forEach(pair -> pairs.put(pair.get("first").asText(), pair.get("second").asText()));
		return pairs;
	}

	private static Map<String, byte[]> unzip(byte[] zip) throws Exception {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry = input.getNextEntry(); entry != null; entry = input.getNextEntry()) {
				// readAllBytes reads only up to the end of the current entry.
				entries.put(entry.getName(), input.readAllBytes());
			}
		}
		return entries;
	}
}
