/*
 * Integration tests checking that findings from external linters reach the server's tracked
 * findings index. Most tests point an executable property at a local program, commit files with
 * jgit, and start a server whose project profile names one tool. They then poll the index for the
 * last commit on main until the file has findings. The clang-tidy case skips the server and calls
 * the runner directly, and the parsing case feeds the report reader plain log text. All
 * server-based tests share the `indexLayer` field, which `awaitFindings` and `findings` both read
 * through.
 */
package com.melnevo.index.findings;

import static com.melnevo.index.repository.git.GitTestProject.await;
import static com.melnevo.index.repository.git.GitTestProject.commit;
import static com.melnevo.index.repository.git.GitTestProject.initRepository;
import static com.melnevo.index.repository.git.GitTestProject.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.engine.core.core.ConQATException;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.IndexFinding;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.filesystem.CanonicalFile;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.findings.clangtidy.ClangTidyAnalysisInput;
import com.melnevo.index.findings.clangtidy.ClangTidyRunner;
import com.melnevo.index.findings.golangcilint.GoLangCILintReportReader;
import com.melnevo.index.findings.golangcilint.GoLangCILintRunner;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.server.TestServer;

import eu.galriro.check.framework.scanner.ELanguage;

/** The started server stores the findings of the external linters that the project's profile includes. */
class LintFindingsSynchronizerTest {

	/** The storage of the server. */
	private final IndexLayer indexLayer = new IndexLayer();

	/**
	 * golangci-lint (the stand-in) reports a declaration comment without period, read through the lookup route; the
	 * finding keeps its id when a line is added above it.
	 */
	@Test
	void storesGolangciLintFindings(@TempDir Path directory) throws Exception {
		// Set before the server starts so the path is already in place when its analysis begins;
		// as a JVM-wide property it stays set for later tests in the same run.
		System.setProperty(GoLangCILintRunner.EXECUTABLE_PROPERTY,
				Path.of("stubs/bin/golangci-lint").toAbsolutePath().toString());
		Path repository = directory.resolve("repository");
		try (Git git = initRepository(repository)) {
			// Only the Greet comment lacks a closing period, so exactly one finding of the godot
			// check is expected.
			commit(git, repository, "cmd/main.go", "package main\n\n// Greet says hello\nfunc Greet() {}\n\n"
					+ "// Main runs.\nfunc main() {}\n", "Add main");
			// Sets up the demo project with golangci-lint as its only tool and no further
			// connector options.
			TestServer server = startServer(indexLayer, directory, repository,
					"{\"name\": \"Go\", \"languages\": [\"GO\"], \"tools\": [\"GOLANGCI_LINT\"]}", "");
			try {
				// The server reads a single project file, so the first project is demo.
				ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
				List<TrackedFinding> findings = awaitFindings(project, "cmd/main.go");
				assertEquals(List.of("golangci-lint-internal/godot"),
						CollectionUtils.map(findings, TrackedFinding::getTypeId));
				// The finding's message and serialized location are posted under the check id, and
				// the answer must contain the stored finding's id.
				String answer = lookup(server, findings.getFirst(), "Comment Style");
				assertTrue(answer.contains(findings.getFirst().getId()), answer);

				commit(git, repository, "cmd/main.go", "// Package main greets.\npackage main\n\n// Greet says hello\n"
						+ "func Greet() {}\n\n// Main runs\nfunc main() {}\n", "Document the package, drop a period");
				CommitDescriptorIndex commits = CommitDescriptorIndex.open(indexLayer, project.getInternalId());
				// Waits for both the second commit and its two findings, since the commit can be
				// listed before its findings are stored.
				await(() -> commits.getCommitsForBranch("main").size() == 2 && findings(project,
						commits.getCommitsForBranch("main").getLast().getCommit(), "cmd/main.go").size() == 2);
				List<TrackedFinding> changed = findings(project, commits.getCommitsForBranch("main").getLast().getCommit(),
						"cmd/main.go");
				// The id staying the same across the shifted line shows the finding is tracked
				// rather than created anew.
				assertEquals(findings.getFirst().getId(), changed.getFirst().getId());
			} finally {
				// Stopped in finally so a failed assertion or timeout still shuts the server down
				// before the repository is closed.
				server.server().stopServer();
			}
		}
	}

	/** cppcheck (Debian's) reports a null pointer dereference under its mapped check id and group. */
	@Test
	void storesCppcheckFindings(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		try (Git git = initRepository(repository)) {
			// The header defines NOTHING as 0, so `p` in deref.c is a null pointer.
			commit(git, repository, "src/deref.h", "#define NOTHING 0\n", "Add header");
			commit(git, repository, "src/deref.c", "#include \"deref.h\"\n\nint f(void) {\n\tint *p = NOTHING;\n"
					+ "\treturn *p;\n}\n", "Add deref");
			TestServer server = startServer(indexLayer, directory, repository,
					"{\"name\": \"C\", \"languages\": [\"C\"], \"tools\": [\"CPPCHECK\"]}", "");
			try {
				ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
				List<TrackedFinding> findings = awaitFindings(project, "src/deref.c");
				// Each finding is flattened to its type id, group name and raw start line, so one
				// string comparison checks all three.
				assertEquals(List.of("cppcheck/nullPointer Null Pointers 5"), CollectionUtils.map(findings,
						finding -> finding.getTypeId() + " " + finding.getGroupName() + " "
								+ ((TextRegionLocation) finding.getLocation()).getRawStartLine()));
			} finally {
				server.server().stopServer();
			}
		}
	}

	/** RA&Euml;X (the stand-in) reports a lower-case method name in the group and enablement of its check mapping. */
	@Test
	void storesRaexFindings(@TempDir Path directory) throws Exception {
		System.setProperty(RaexExecutor.EXECUTABLE_PROPERTY, Path.of("stubs/bin/raex").toAbsolutePath().toString());
		Path repository = directory.resolve("repository");
		try (Git git = initRepository(repository)) {
			commit(git, repository, "src/Shape.cs", "public class Shape {\n}\n", "Add Shape");
			// The method `draw` starts with a lower-case letter, which the expected SA1300 naming
			// finding reports.
			commit(git, repository, "src/Use.cs", "public class Use {\n\tpublic void draw(Shape shape) {}\n}\n",
					"Add Use");
			TestServer server = startServer(indexLayer, directory, repository,
					"{\"name\": \"C#\", \"languages\": [\"CS\"], \"tools\": [\"RAEX\"]}", "");
			try {
				ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
				List<TrackedFinding> findings = awaitFindings(project, "src/Use.cs");
				assertEquals(
						List.of("RA\u00cbX/SA1300 Naming YELLOW Element 'draw' should begin with an uppercase letter"),
						CollectionUtils.map(findings, finding -> finding.getTypeId() + " " + finding.getGroupName()
								+ " " + finding.getAssessment() + " " + finding.getMessage()));
			} finally {
				server.server().stopServer();
			}
		}
	}

	/**
	 * clang-tidy reports a too small loop variable in the group and enablement (red) of its check mapping. The
	 * synchronizer and the verification route run only the expected version, which is not here, so Debian's
	 * clang-tidy runs the runner directly.
	 */
	@Test
	void groupsClangTidyFindingsByCheckMapping(@TempDir Path directory) throws Exception {
		TokenElementInfo file = new TokenElementInfo("src/loop.cpp", ELanguage.CPP,
				"void f() {\n\tlong size = 294967296l;\n\tfor (short i = 0; i < size; ++i) {}\n}\n");
		// The check list first disables every check and then enables only the loop-variable check,
		// so no other finding can appear.
		ClangTidyAnalysisInput input = new ClangTidyAnalysisInput(List.of(file), new CanonicalFile(directory.toFile()),
				CodeScopeAware.defaultCodeScopeWithValue(Map.of(ELanguage.CPP, "-*,bugprone-too-small-loop-variable")),
				CodeScopeAware.defaultCodeScopeWithValue(List.of()),
				CppToolAnalysisTokenElementDetails.extractFromTokenElement(file));
		// The runner returns findings keyed by path, and only this file's list is read.
		List<IndexFinding> findings = new ClangTidyRunner(CodeScopeAware.defaultCodeScopeWithValue(Map.of()))
				.prepareAndRunClangTidy(input, false, new CppIncludeHandler(null, null, null, null), true)
				.get("src/loop.cpp");
		assertEquals(List.of("bugprone-too-small-loop-variable Bug-prone Code RED 3"), CollectionUtils.map(findings,
				finding -> finding.getTypeId() + " " + finding.getGroupName() + " " + finding.getAssessment() + " "
						+ ((TextRegionLocation) finding.getLocation()).getRawStartLine()));
	}

	/** Output that is not golangci-lint's JSON report fails the parsing. */
	@Test
	void rejectsOutputThatIsNoReport() {
		// A plain log line is not a JSON report, so parsing must throw instead of returning no
		// findings.
		assertThrows(ConQATException.class,
				() -> new GoLangCILintReportReader(null).parseReport("level=error msg=\"typechecking error\""));
	}

	/** Waits until the last commit of main has findings of the file and returns them. */
	private List<TrackedFinding> awaitFindings(ProjectInfo project, String path) throws Exception {
		CommitDescriptorIndex index = CommitDescriptorIndex.open(indexLayer, project.getInternalId());
		// Checking for an empty list first keeps `getLast` from throwing before the first commit
		// is stored.
		await(() -> !index.getCommitsForBranch("main").isEmpty()
				&& !findings(project, index.getCommitsForBranch("main").getLast().getCommit(), path).isEmpty());
		// Queries again after the wait, so the returned list comes from a fresh read rather than
		// from the condition.
		return findings(project, index.getCommitsForBranch("main").getLast().getCommit(), path);
	}

	/** Returns the findings of the file at the commit. */
	private List<TrackedFinding> findings(ProjectInfo project, CommitDescriptor commit, String path) throws Exception {
		// Reads the index at that commit for one path and takes that path's entry.
		List<TrackedFinding> findings = indexLayer.openProjectIndex(project, TrackedFindingsIndex.class,
				HistoryAccessOption.readCommit(commit)).getFindings(List.of(UniformPath.parse(path))).getFirst();
		// A file without stored findings gives null here, which becomes an empty list so callers
		// can test `isEmpty`.
		if (findings == null) {
			return List.of();
		}
		// Drops findings whose type id contains "/cqse-", so the expected lists hold only the
		// external linter's findings.
		return CollectionUtils.filter(findings, finding -> !finding.getTypeId().contains("/cqse-"));
	}

	/** Looks the finding up through the findings route of the project {@code demo} under the check id. */
	private static String lookup(TestServer server, TrackedFinding finding, String checkId) throws Exception {
		// Builds one lookup entry from the finding's message and its location serialized as JSON.
		String body = """
				{"entries": [{"entryId": "e", "checkId": "%s", "message": "%s", "location": %s}]}"""
				.formatted(checkId, finding.getMessage(),
						org.conqat.engine.commons.util.JsonUtils.serializeToJSON(finding.getLocation()));
		// Posts to the demo project at the head of main with the admin key and returns the body
		// for the caller to search.
		return server.send("POST", "/api/projects/demo/findings-lookup/?t=main:HEAD", "admin:admin-key",
				"application/json", body).body();
	}
}
