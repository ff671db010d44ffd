/*
 * Two independent tests, each starting its own server on this instance's `indexLayer`, which JUnit
 * creates anew for each test method. The first points the clang-tidy executable at a path that
 * cannot be run and reads the setup verification text. The second commits a C++ file and the
 * header it includes, starts a server whose profile enables clang-tidy with one option, and waits
 * until the header is indexed. It then asks for the execution setup of `src/a.cpp`, first written
 * to a directory and then as a zip, and checks the command and files they contain. Every server is
 * stopped in a `finally`.
 */
package com.melnevo.service.findings.clangtidy;

import static com.melnevo.index.repository.git.GitTestProject.await;
import static com.melnevo.index.repository.git.GitTestProject.commit;
import static com.melnevo.index.repository.git.GitTestProject.initRepository;
import static com.melnevo.index.repository.git.GitTestProject.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.findings.clangtidy.ClangTidyRunner;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.server.TestServer;

/** The clang-tidy setup routes of the started server. */
class ClangTidySetupServiceTest {

	/** The storage of the server. */
	private final IndexLayer indexLayer = new IndexLayer();

	/** The verification reports a clang-tidy executable that cannot be run. */
	@Test
	void verifiesMissingExecutable() throws Exception {
		// Set before the server starts and cleared in `finally`, so the bad path does not reach
		// later tests.
		System.setProperty(ClangTidyRunner.EXECUTABLE_PROPERTY, "/nonexistent/clang-tidy");
		TestServer server = TestServer.start(indexLayer, "admin-key");
		try {
			String answer = new String(server.callAsAdmin("GET", "/api/verify/clang-tidy-setup", "admin-key").body(),
					StandardCharsets.UTF_8);
			// Both error texts must appear and no `OK` line may follow. The whole answer is passed
			// as the failure message.
			assertTrue(answer.contains("The executable cannot be run") && answer.contains("Caught an exception")
					&& !answer.contains("OK\n"), answer);
		} finally {
			System.clearProperty(ClangTidyRunner.EXECUTABLE_PROPERTY);
			server.server().stopServer();
		}
	}

	/** The execution setup of an analysed C++ file is written to a directory and zipped. */
	@Test
	void writesAndZipsExecutionSetup(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		try (Git git = initRepository(repository)) {
			// `a.cpp` includes `a.h`, so the setup for `a.cpp` must also carry the header.
			commit(git, repository, "src/a.cpp", "#include \"a.h\"\nint Main() { return A; }\n", "Add a");
			commit(git, repository, "src/a.h", "#define A 1\n", "Add a.h");
			TestServer server = startServer(indexLayer, directory, repository, """
					{"name": "C++", "languages": ["CPP"], "tools": ["CLANG_TIDY"], "options":
					 {"readability-identifier-naming.FunctionCase": "lower_case"}}""", "");
			try {
				// `startServer` creates one project, so the first project info is the demo
				// project.
				ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
				// Polls until the token elements of the header exist on main's head. Without this,
				// the setup could be requested before the analysis has read `a.h`.
				await(() -> indexLayer.openProjectIndex(project, TokenElementIndex.class,
						HistoryAccessOption.readHead("main")).getTokenElementByPath(UniformPath.parse("src/a.h")) != null);
				Path target = directory.resolve("setup");
				String route = "/api/projects/demo/clang-tidy/debug/execution-setup/";
				// The `disk` variant writes into the directory given as `targetDir`. That
				// directory is not created beforehand.
				assertEquals(200, server.callAsAdmin("GET", route + "disk/src/a.cpp?targetDir=" + target, "admin-key")
						.statusCode());
				String command = Files.readString(target.resolve("check/ClangTidyCommand.txt"));
				// `-*` first turns off all checks, so only the listed ones run, among them a
				// default check and the configured option. Repository paths are placed under
				// `src/`, which turns `src/a.cpp` into `src/src/a.cpp`.
				assertTrue(command.contains("'--checks=-*,") && command.contains("bugprone-too-small-loop-variable")
						&& command.contains("readability-identifier-naming.FunctionCase")
						&& command.contains("'src/src/a.cpp'"), command);
				// The included header is copied with its content unchanged.
				assertEquals("#define A 1\n", Files.readString(target.resolve("src/src/a.h")));

				// The `zip` variant answers with the same layout in the response body instead of
				// writing it to disk.
				HttpResponse<byte[]> zip = server.callAsAdmin("GET", route + "zip/src/a.cpp", "admin-key");
				List<String> entries = new ArrayList<>();
				try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
					for (ZipEntry entry = input.getNextEntry(); entry != null; entry = input.getNextEntry()) {
						entries.add(entry.getName());
					}
				}
				// `sort(null)` uses natural order, so the check does not depend on the order of
				// the zip entries.
				entries.sort(null);
				assertEquals(List.of("check/ClangTidyCommand.txt", "src/src/a.cpp", "src/src/a.h"), entries);
			} finally {
				server.server().stopServer();
			}
		}
	}
}
