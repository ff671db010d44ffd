package com.melnevo.index.repository.polarion;

import static com.melnevo.index.repository.git.GitTestProject.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryContentIndex;
import com.melnevo.index.repository.git.GitTestProject;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.server.TestServer;
import com.melnevo.stubs.polarion.PolarionStandIn;
import com.melnevo.wia.MelnevoIssue;

/** The started server polls the work items of a Polarion project and runs the work item checks on them. */
class PolarionConnectorTest {

	/**
	 * Two requirements (one with a blank description), two test cases (one without link), a defect and one last
	 * updated before the connector's start timestamp.
	 */
	private static final String WORK_ITEMS = """
			{"alm": {"types": {"requirement": "Requirement", "testcase": "Test Case", "defect": "Defect"},
			 "workItems": [
			  {"id": "REQ-1", "attributes": {"type": "requirement", "title": "Login",
			    "description": {"type": "text/html", "value": "<p>Users log in</p>"}, "status": "open"}},
			  {"id": "REQ-2", "attributes": {"type": "requirement", "title": "Logout",
			    "description": {"type": "text/html", "value": "<p>&nbsp;</p>"}, "status": "open"}},
			  {"id": "TC-1", "attributes": {"type": "testcase", "title": "Log in", "status": "open",
			    "description": {"type": "text/html", "value": "Checks login"}},
			   "links": [{"role": "verifies", "target": "REQ-1"}], "testSteps": [["Open the login page", "A form"]]},
			  {"id": "TC-2", "attributes": {"type": "testcase", "title": "Log out", "status": "open",
			    "description": {"type": "text/html", "value": "Checks logout"}}, "testSteps": []},
			  {"id": "BUG-1", "attributes": {"type": "defect", "title": "Crash on login", "status": "open"}},
			  {"id": "BUG-2", "attributes": {"type": "defect", "title": "Old", "updated": "2020-01-01T00:00:00Z"}}]}}""";

	/** Both work item checks, with a required description and test cases that verify requirements. */
	private static final String PROFILE = """
			{"name": "Work items", "languages": ["NL_REQUIREMENTS", "NL_TESTS"], "tools": [],
			 "qualityIndicators": [{"name": "Requirements", "analysisGroups": [{"name": "Work Items", "options": {
			  "cqse-wia-no-empty-required-fields": "RED",
			  "No Empty Required Fields - Required Field Rules": "Requirement | Test Case -> description",
			  "cqse-wia-traceability-violation": "YELLOW",
			  "Traceability Violation - Required Link Rules": "(testcase) --[verifies]-> (Requirement)"}}]}]}""";

	/** The storage of the server. */
	private final IndexLayer indexLayer = new IndexLayer();

	/**
	 * The work items updated since the start timestamp reach the project (all as issues) and both checks report on the
	 * requirement without description and the test case without link; once the requirement is given a description on
	 * the stand-in, its finding goes at the next poll, while an update that changes no field is ignored.
	 */
	@Test
	void analysesWorkItemsOfTheStandIn(@TempDir Path directory) throws Exception {
		// The file holds the work items served from directory; the PATCH requests below change
		// them.
		Files.writeString(directory.resolve("items.json"), WORK_ITEMS);
		Path projects = Files.createDirectories(directory.resolve("projects"));
		// The start timestamp is in milliseconds, and BUG-2's update predates it, so BUG-2 is not
		// read. Updates that change no field are ignored.
		Files.writeString(projects.resolve("demo.json"), """
				{"version": "PROJECT_CONFIGURATION_VERSION_50", "content": {"publicIds": ["demo"],
				 "profiles": {"Default": {"version": "ANALYSIS_PROFILE_VERSION_195", "content": %s}},
				 "connectors": [{"type": "Polarion", "options": {"Repository identifier": "polarion",
				   "Account": "alm", "Project ID": "alm", "Polling interval": "1", "Start timestamp": "1600000000000",
				   "Ignore updates without changed fields": "true"}}]}}""".formatted(PROFILE));
		// "token" must match credentials.alm.password and the bearer token in setDescription.
		try (PolarionStandIn polarion = new PolarionStandIn(0, "token", directory.resolve("items.json"))) {
			Properties settings = new Properties();
			settings.setProperty("projects.directory", projects.toString());
			settings.setProperty("credentials.alm.uri", polarion.getUrl());
			settings.setProperty("credentials.alm.password", "token");
			TestServer server = TestServer.start(indexLayer, "admin-key", settings);
			try {
				ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
				// REQ-2's description "<p>&nbsp;</p>" counts as empty, and TC-2 has no verifies
				// link. REQ-1 and TC-1 meet the rules, and defects fall under neither rule.
				Map<String, String> expected = Map.of("polarion/REQ-2", "Empty, required field: 'description'",
						"polarion/TC-2", "Test Case has no link of type 'verifies' to an item of type 'Requirement'");
				// The whole map is compared, so an extra finding keeps the wait going until the
				// timeout.
				await(() -> findings(project).equals(expected));
				// The ids come sorted: BUG-1, REQ-1, REQ-2, TC-1, TC-2. BUG-2 is missing because
				// of the start timestamp.
				assertEquals(List.of("polarion/BUG-1", "polarion/REQ-1", "polarion/REQ-2", "polarion/TC-1",
						"polarion/TC-2"), indexLayer.openProjectIndex(project, IssueIndex.class, null).getAllIssues()
						.stream().map(issue -> issue.getId().getInternalId()).toList());

				// REQ-1 gets its current description, an update that changes no field, so it must
				// leave no change behind.
				assertEquals(204, setDescription(polarion, "REQ-1", "<p>Users log in</p>"));
				assertEquals(204, setDescription(polarion, "REQ-2", "Users log out"));
				// REQ-2's finding goes once it has a description; TC-2's finding stays.
				await(() -> findings(project).keySet().equals(Set.of("polarion/TC-2")));
				CommitDescriptorIndex commits = CommitDescriptorIndex.open(indexLayer, project.getInternalId());
				// The last commit of branch "default" changes only REQ-2, which shows that REQ-1's
				// update without changes was ignored.
				assertEquals(List.of("polarion/REQ-2"), indexLayer
						.openNonCommitResolvingProjectStorageSystem(project.getInternalId()).openProjectIndex(
								RepositoryChangeIndex.class, RepositoryChangeIndex.createIndexName("polarion"), null)
						.getChangedFiles(commits.getCommitsForBranch("default").getLast().getCommit()).stream()
						.map(RepositoryChangeEntry::path).toList());
				// Index 2 is REQ-2 in the sorted order checked above.
				MelnevoIssue fixed = indexLayer.openProjectIndex(project, IssueIndex.class, null).getAllIssues().get(2);
				assertEquals("Users log out", fixed.getFields().get("description"));
			} finally {
				server.server().stopServer();
			}
		}
	}

	/**
	 * Next to a Git connector on the same branch, the work items come in as one commit right after the branch's latest
	 * Git commit and a later Git commit comes after theirs: no commit is rolled back, and the Git files and the work
	 * items' findings are read at the branch's head.
	 */
	@Test
	void sharesBranchWithGitConnector(@TempDir Path directory) throws Exception {
		Files.writeString(directory.resolve("items.json"), WORK_ITEMS);
		Path repository = directory.resolve("repository");
		Path projects = Files.createDirectories(directory.resolve("projects"));
		Files.writeString(projects.resolve("demo.json"), """
				{"version": "PROJECT_CONFIGURATION_VERSION_50", "content": {"publicIds": ["demo"],
				 "profiles": {"Default": {"version": "ANALYSIS_PROFILE_VERSION_195", "content": %s}},
				 "connectors": [{"type": "Git", "options": {"Repository identifier": "code", "Account": "repo",
				   "Default branch name": "main", "Polling interval": "1"}},
				  {"type": "Polarion", "options": {"Repository identifier": "polarion", "Account": "alm",
				   "Project ID": "alm", "Polling interval": "1"}}]}}""".formatted(PROFILE));
		try (Git git = GitTestProject.createRepository(repository);
				PolarionStandIn polarion = new PolarionStandIn(0, "token", directory.resolve("items.json"))) {
			Properties settings = new Properties();
			settings.setProperty("projects.directory", projects.toString());
			settings.setProperty("credentials.repo.uri", repository.toUri().toString());
			settings.setProperty("credentials.alm.uri", polarion.getUrl());
			settings.setProperty("credentials.alm.password", "token");
			TestServer server = TestServer.start(indexLayer, "admin-key", settings);
			try {
				ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
				CommitDescriptorIndex commits = CommitDescriptorIndex.open(indexLayer, project.getInternalId());
				// Three commits: "Add a" and "Add c" from Git, plus one commit for the work items.
				await(() -> commits.getCommitsForBranch("main").size() == 3
						&& findings(project, "main").containsKey("polarion/REQ-2"));
				List<ParentedCommitDescriptor> analysed = commits.getCommitsForBranch("main");
				// The work items commit is exactly one millisecond after the latest Git commit.
				assertEquals(analysed.get(1).getTimestamp() + 1, analysed.get(2).getTimestamp());

				GitTestProject.commit(git, repository, "b.txt", "b", "Add b");
				await(() -> commits.getCommitsForBranch("main").size() == 4 && indexLayer
						.openProjectIndex(project, RepositoryContentIndex.class, HistoryAccessOption.readHead("main"))
						.getContent("b.txt") != null);
				// The first three commits are unchanged, so nothing was rolled back for the new
				// Git commit.
				assertEquals(analysed, commits.getCommitsForBranch("main").subList(0, 3));
				// Main's own commits leave a.txt as "first"; "Change a" is only on feature.
				assertEquals("first", indexLayer.openProjectIndex(project, RepositoryContentIndex.class,
						HistoryAccessOption.readHead("main")).getContent("a.txt"));
				// The work items' findings are still found at the head after the later Git commit.
				assertEquals(Set.of("polarion/REQ-2", "polarion/TC-2"), findings(project, "main").keySet());
			} finally {
				server.server().stopServer();
			}
		}
	}

	/** Sets the description of the work item on the stand-in; returns the status of the answer. */
	private static int setDescription(PolarionStandIn polarion, String id, String description) throws Exception {
		// The body puts the description into the JSON as is; the work item id is prefixed with the
		// project, "alm/".
		return HttpClient.newHttpClient().send(HttpRequest
				.newBuilder(URI.create(polarion.getUrl() + "/polarion/rest/v1/projects/alm/workitems/" + id))
				.header("Authorization", "Bearer token").method("PATCH", HttpRequest.BodyPublishers.ofString(
						"{\"data\": {\"type\": \"workitems\", \"id\": \"alm/" + id + "\", \"attributes\": {"
								+ "\"description\": {\"type\": \"text/html\", \"value\": \"" + description + "\"}}}}"))
				.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	/** Returns the message of each finding on the default branch's head by path. */
	private Map<String, String> findings(ProjectInfo project) throws Exception {
		return findings(project, "default");
	}

	/** Returns the message of each finding on the branch's head by path. */
	private Map<String, String> findings(ProjectInfo project, String branch) throws Exception {
		// Each path keeps only the message of its last finding, and the TreeMap orders the paths.
		Map<String, String> messages = new TreeMap<>();
		indexLayer.openProjectIndex(project, TrackedFindingsIndex.class, HistoryAccessOption.readHead(branch))
				.getAllEntries().forEach((path, findings) -> findings
						.forEach(finding -> messages.put(path, finding.getMessage())));
		return messages;
	}
}
