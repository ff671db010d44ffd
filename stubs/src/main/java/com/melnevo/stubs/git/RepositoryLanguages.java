package com.melnevo.stubs.git;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Reads a local Git repository for the Git platform stand-ins: its current branch and the bytes of code per language
 * (by file extension, with the platforms' language names) on a branch; and the pages of lists their HTTP servers
 * answer.
 */
public final class RepositoryLanguages {

	/** The languages by file extension. */
	private static final Map<String, String> LANGUAGES = Map.ofEntries(Map.entry("java", "Java"),
			Map.entry("py", "Python"), Map.entry("js", "JavaScript"), Map.entry("ts", "TypeScript"),
			Map.entry("c", "C"), Map.entry("h", "C"), Map.entry("cpp", "C++"), Map.entry("cc", "C++"),
			Map.entry("hpp", "C++"), Map.entry("cs", "C#"), Map.entry("go", "Go"), Map.entry("kt", "Kotlin"),
			Map.entry("rb", "Ruby"), Map.entry("abap", "ABAP"), Map.entry("rs", "Rust"));

	private RepositoryLanguages() {
	}

	/** Opens the repository at the path or {@code file:} URL. */
	public static Git open(String location) throws IOException {
		return Git.open(new File(location.replaceFirst("^file:(//)?", "")));
	}

	/** Returns the bytes of the files of each language on the branch. */
	public static Map<String, Long> countBytes(String location, String branch) throws IOException {
		Map<String, Long> bytes = new TreeMap<>();
		try (Git git = open(location); TreeWalk walk = new TreeWalk(git.getRepository())) {
			Repository repository = git.getRepository();
			walk.addTree(repository.resolve(branch + "^{tree}"));
			walk.setRecursive(true);
			while (walk.next()) {
				String file = walk.getPathString();
				String language = LANGUAGES.get(file.substring(file.lastIndexOf('.') + 1));
				if (language != null) {
					bytes.merge(language, repository.open(walk.getObjectId(0)).getSize(), Long::sum);
				}
			}
		}
		return bytes;
	}

	/** Returns the page ({@code page}, {@code per_page}, default the given size) of the entries. */
	public static List<?> page(List<?> entries, Map<String, String> query, int defaultPerPage) {
		int perPage = Integer.parseInt(query.getOrDefault("per_page", String.valueOf(defaultPerPage)));
		int start = (Integer.parseInt(query.getOrDefault("page", "1")) - 1) * perPage;
		return entries.subList(Math.min(start, entries.size()), Math.min(start + perPage, entries.size()));
	}
}
