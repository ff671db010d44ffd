package com.melnevo.service.resource.debug;

import static com.melnevo.index.repository.git.GitTestProject.await;
import static com.melnevo.index.repository.git.GitTestProject.commit;
import static com.melnevo.index.repository.git.GitTestProject.initRepository;
import static com.melnevo.index.repository.git.GitTestProject.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.server.TestServer;

/** Reads the tokens and entities of an analysed file through the debug route. */
class TokenElementDebugServiceTest {

	/** The tokens, entities and anonymized text of the file at the head of main; a file that is not analysed is 404. */
	@Test
	void showsTokenElementOfAnalysedFile(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		try (Git git = initRepository(repository)) {
			commit(git, repository, "src/A.java", "class A {\n\tint a = a;\n}\n", "Add A");
			TestServer server = startServer(new IndexLayer(), directory, repository);
			try {
				// The path is encoded as src%2FA.java so it stays one segment, and each call
				// appends its representation to the route.
				String route = "/api/projects/demo/tokens/debug/content/src%2FA.java?t=main:HEAD&representation=";
				// The analysis runs asynchronously, so the test waits until TEXT answers 200
				// before reading the other representations.
				await(() -> get(server, route + "TEXT").statusCode() == 200);
				assertEquals("CLASS 'class' (line 0, offset 0)", get(server, route + "TOKEN").body().lines().findFirst()
						.orElseThrow());
				assertEquals("TYPE: class: A (lines 1-3)\n  ATTRIBUTE: attribute: a (lines 2-2)\n",
						get(server, route + "AST").body());
				// Identifiers are numbered in order of first appearance, so both uses of a become
				// id2; the tab is shown as one space and the trailing newline is gone.
				assertEquals("class id1 {\n int id2 = id2;\n}", get(server, route + "ANONYMIZED").body());
				// Without a t parameter, a file that is not in the repository answers 404.
				assertEquals(404, get(server, "/api/projects/demo/tokens/debug/content/B.java").statusCode());
			} finally {
				server.server().stopServer();
			}
		}
	}

	/** GETs the route as administrator. */
	private static HttpResponse<String> get(TestServer server, String route) throws Exception {
		// GET sends neither a content type nor a body.
		return server.send("GET", route, "admin:admin-key", null, null);
	}
}
