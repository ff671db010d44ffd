package com.melnevo.index.findings;

import static com.melnevo.index.repository.git.GitTestProject.await;
import static com.melnevo.index.repository.git.GitTestProject.commit;
import static com.melnevo.index.repository.git.GitTestProject.initRepository;
import static com.melnevo.index.repository.git.GitTestProject.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.conqat.engine.index.shared.CodeScopeName;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.server.TestServer;

/** The started server runs the checks of the project's profile on the commits of its Git repository. */
class CheckAnalysisStepTest {

	/**
	 * Java, Python, C, C++ and Simulink (which has no scanner); the public attribute check is red in the group Bad
	 * Practice and allows final fields, the Python 2/3 string check is off, the other checks have their defaults.
	 */
	private static final String PROFILE = """
			{"name": "Mixed", "languages": ["JAVA", "PYTHON", "C", "CPP", "SIMULINK"], "tools": [],
			 "qualityIndicators": [{"name": "Maintainability", "analysisGroups": [
			  {"name": "Bad Practice", "options": {"cqse-public-class-attribute": "RED",
			   "Allow non-static final fields": "true"}},
			  {"name": "Compatibility", "options": {"cqse-string-compatibility-python23": "OFF"}}]}]}""";

	/** A Python file with a string that lacks the f prefix. */
	private static final String PYTHON = "def greet(name):\n    return 'hello {name}'\n";

	/** The storage of the server. */
	private final IndexLayer indexLayer = new IndexLayer();

	/**
	 * The findings of the first commits are found by group or check id, location and message through the lookup route;
	 * disabled checks, final fields (by option) and the Simulink file have none; the C++ file keeps the findings of
	 * other checks when the clang checks fail on it; a header is analysed as C++; a finding can be flagged.
	 */
	@Test
	void findsTheProfilesFindings(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		try (Git git = initRepository(repository)) {
			commit(git, repository, "src/A.java",
					"package a;\n\npublic class A {\n\tpublic int x;\n\tpublic final int z = 1;\n}\n", "Add A");
			commit(git, repository, "src/c.mdl", "Model {\n  Name \"c\"\n}\n", "Add c");
			commit(git, repository, "src/d.cpp", "int f(int x) {\n\tswitch (x) {\n\tcase 1:\n\t\treturn 1;\n\t}\n"
					+ "\treturn 0;\n}\n", "Add d");
			commit(git, repository, "src/box.h", "class Holder {\npublic:\n\tHolder(int v);\n};\n", "Add box");
			commit(git, repository, "src/b.py", PYTHON, "Add b");
			TestServer server = startServer(indexLayer, directory, repository, PROFILE, "");
			try {
				ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
				// Five commits are awaited, and b.py is the file added last.
				CommitDescriptor head = awaitFindings(project, 5, "src/b.py");
				// "checkId" may name a group or a check. End offsets include the last character: x
				// spans 30..42, the 13 characters of "public int x;".
				String body = """
						{"entries": [
						 {"entryId": "x", "checkId": "Bad Practice", "message": "Non-constant public attribute `x`",
						  "location": {"type": "text-region", "uniformPath": "src/A.java", "rawStartOffset": 30,
						   "rawEndOffset": 42, "rawStartLine": 4, "rawEndLine": 4}},
						 {"entryId": "f", "checkId": "cqse-missing-f-string-prefix", "message": "Missing f-String prefix",
						  "location": {"type": "text-region", "uniformPath": "src/b.py", "rawStartOffset": 28,
						   "rawEndOffset": 41, "rawStartLine": 2, "rawEndLine": 2}},
						 {"entryId": "u", "checkId": "Compatibility", "message": "",
						  "location": {"type": "text-region", "uniformPath": "src/b.py", "rawStartOffset": 28,
						   "rawEndOffset": 41, "rawStartLine": 2, "rawEndLine": 2}},
						 {"entryId": "z", "checkId": "Bad Practice", "message": "Non-constant public attribute `z`",
						  "location": {"type": "text-region", "uniformPath": "src/A.java", "rawStartOffset": 45,
						   "rawEndOffset": 67, "rawStartLine": 5, "rawEndLine": 5}}]}""";
				HttpResponse<String> answer = call(server, "POST",
						"findings-lookup/?t=main:" + head.getTimestamp(), body);
				// Each id is 32 lowercase hex digits. Entry u finds nothing because its group is
				// off, and z because final fields are allowed.
				assertTrue(answer.body().matches("\\[\\{\"entryId\":\"x\",\"findingIds\":\\[\"[0-9a-f]{32}\"]},"
						+ "\\{\"entryId\":\"f\",\"findingIds\":\\[\"[0-9a-f]{32}\"]},"
						+ "\\{\"entryId\":\"u\",\"findingIds\":\\[]},\\{\"entryId\":\"z\",\"findingIds\":\\[]}]"),
						answer.body());

				assertEquals(List.of("`switch` statements should have a `default` case"),
						CollectionUtils.map(findings(project, head, "src/d.cpp"), TrackedFinding::getMessage));
				assertEquals(List.of("Constructor `Holder` should be declared explicit"),
						CollectionUtils.map(findings(project, head, "src/box.h"), TrackedFinding::getMessage));
				// The Simulink file has no scanner, so it has no token element at the head of
				// main.
				assertNull(indexLayer.openProjectIndex(project, TokenElementIndex.class, HistoryAccessOption.readHead("main"))
						.getTokenElementByPath(UniformPath.parse("src/c.mdl")));
				// The description is looked up by group and check id within the Default scope.
				assertEquals("Public Class Attribute",
						indexLayer.openProjectIndex(project, FindingsSchemaIndex.class, null)
								.getFindingTypeDescriptions(List.of("Bad Practice/cqse-public-class-attribute"),
										new CodeScopeName("Default"))
								.get("Bad Practice/cqse-public-class-attribute").getDescription());
				// The empty arrays of u and z contain no `["`, so the first one found opens the id
				// of x.
				String xId = answer.body().substring(answer.body().indexOf("[\"") + 2).substring(0, 32);
				// 204 is the success status with no body.
				assertEquals(204, call(server, "PUT", "findings/flagged?t=main:HEAD&operation=ADD&type=TOLERATION",
						"{\"findingIds\": [\"" + xId + "\"], \"blacklistInfo\": {\"rationale\": \"known\"}}")
						.statusCode());
			} finally {
				// The server is stopped in finally so that a failed assertion does not leave it
				// running.
				server.server().stopServer();
			}
		}
	}

	/**
	 * A fixed finding disappears at the next commit; a moved one (with its birth commit) and those of unchanged files keep
	 * their ids.
	 */
	@Test
	void tracksFindingsAcrossCommits(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		try (Git git = initRepository(repository)) {
			commit(git, repository, "src/b.py", PYTHON, "Add b");
			commit(git, repository, "src/A.java", "package a;\n\npublic class A {\n\tpublic int x;\n\tpublic int y;\n}\n",
					"Add A");
			TestServer server = startServer(indexLayer, directory, repository, PROFILE, "");
			try {
				ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
				CommitDescriptor first = awaitFindings(project, 2, "src/A.java");
				Map<String, String> firstIds = findingIdsByMessage(project, first);

				// The blank line moves y down one line, yet it must keep its id.
				commit(git, repository, "src/A.java",
						"package a;\n\npublic class A {\n\tprivate int x;\n\n\tpublic int y;\n}\n", "Fix x");
				CommitDescriptor second = awaitFindings(project, 3, "src/A.java");
				// awaitFindings returns as soon as the file has any findings; this waits until
				// only y's finding is left.
				await(() -> findings(project, second, "src/A.java").size() == 1);
				Map<String, String> secondIds = findingIdsByMessage(project, second);

				assertEquals(firstIds.get("Non-constant public attribute `y`"),
						secondIds.get("Non-constant public attribute `y`"));
				assertEquals(firstIds.get("Missing f-String prefix"), secondIds.get("Missing f-String prefix"));
				// Only y and the f-string finding remain.
				assertEquals(2, secondIds.size(), secondIds.toString());
				TrackedFindingsByIdIndex byId = indexLayer.openProjectIndex(project, TrackedFindingsByIdIndex.class,
						HistoryAccessOption.readCommit(second));
				// At the second commit x's id is gone, yet reading at the first commit still finds
				// it.
				assertNull(byId.getFinding(firstIds.get("Non-constant public attribute `x`")));
				assertEquals(first, byId.getFinding(firstIds.get("Non-constant public attribute `y`")).getBirthCommit());
				assertNotNull(indexLayer.openProjectIndex(project, TrackedFindingsByIdIndex.class,
						HistoryAccessOption.readCommit(first)).getFinding(firstIds.get("Non-constant public attribute `x`")));
			} finally {
				server.server().stopServer();
			}
		}
	}

	/** Waits until the given number of commits of main are known and the file has findings at the last one. */
	private CommitDescriptor awaitFindings(ProjectInfo project, int commits, String path) throws Exception {
		CommitDescriptorIndex index = CommitDescriptorIndex.open(indexLayer, project.getInternalId());
		// The branch is read again on each poll so that new commits are seen.
		await(() -> index.getCommitsForBranch("main").size() == commits
				&& findings(project, index.getCommitsForBranch("main").getLast(), path) != null);
		return index.getCommitsForBranch("main").getLast().getCommit();
	}

	/** Returns the findings of the file at the commit, {@code null} if it has none. */
	private List<TrackedFinding> findings(ProjectInfo project, CommitDescriptor commit, String path) throws Exception {
		// Only one path is requested, so the first list belongs to that file.
		return indexLayer.openProjectIndex(project, TrackedFindingsIndex.class, HistoryAccessOption.readCommit(commit))
				.getFindings(List.of(UniformPath.parse(path))).getFirst();
	}

	/** Returns the ids of all findings at the commit by message. */
	private Map<String, String> findingIdsByMessage(ProjectInfo project, CommitDescriptor commit) throws Exception {
		// Null entries are dropped, and toMap fails on a duplicate key, so each message may occur
		// only once at the commit.
		return indexLayer.openProjectIndex(project, TrackedFindingsIndex.class, HistoryAccessOption.readCommit(commit))
				.getAllEntries().getSecondList().stream().flatMap(List::stream).filter(Objects::nonNull)
				.collect(Collectors.toMap(TrackedFinding::getMessage, TrackedFinding::getId));
	}

	/** Calls the route of the project {@code demo} as administrator. */
	private static HttpResponse<String> call(TestServer server, String method, String route, String body)
			throws Exception {
		// The demo project's routes are called with the administrator's key.
		return server.send(method, "/api/projects/demo/" + route, "admin:admin-key", "application/json", body);
	}
}
