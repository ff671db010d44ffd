package com.melnevo.index.findings;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.engine.index.shared.BasicTokenElementInfo;
import org.conqat.engine.index.shared.CodeScopeName;
import org.conqat.engine.persistence.distribution.ILockProvider;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Finds the project files that C and C++ files include, so that tools running on a copy of the files see them too.
 * Only quoted includes ({@code #include "…"}) of project files are followed, transitively. Projects here have no
 * compile commands and no CMake-derived include directories.
 */
public class CppIncludeHandler {

	/** An include of a file in quotes. */
	private static final Pattern INCLUDE = Pattern.compile("^\\s*#\\s*include\\s*\"([^\"]+)\"", Pattern.MULTILINE);

	/** The project's analysed files. */
	private final BasicTokenElementIndex basicTokenElementIndex;

	/** Resolves includes to project files. */
	private final FileIncludeLookup fileIncludeLookup;

	/** Constructor. */
	public CppIncludeHandler(BasicTokenElementIndex basicTokenElementIndex, CompileCommandIndex compileCommandIndex,
			FileIncludeLookup fileIncludeLookup, ILockProvider lockProvider) {
		this.basicTokenElementIndex = basicTokenElementIndex;
		this.fileIncludeLookup = fileIncludeLookup;
	}

	/** Returns the compiler arguments for the include directories of each code scope: none here. */
	public static CodeScopeAware<List<String>> determineGlobalCompilerIncludeDirArguments(MetaIndex metaIndex,
			Set<CodeScopeName> codeScopeNames) {
		return CodeScopeAware.defaultCodeScopeWithValue(List.of());
	}

	/** Returns the project files that the file includes, directly or through other included files. */
	public List<BasicTokenElementInfo> getIncludedFiles(BasicTokenElementInfo element) throws StorageException {
		// Keyed by resolved path, so each file is added and scanned only once and include cycles
		// end; insertion order keeps the order in which files were found.
		Map<String, BasicTokenElementInfo> included = new LinkedHashMap<>();
		// Used as a stack (push/pop), so the search goes depth-first from the starting file.
		Deque<BasicTokenElementInfo> pending = new ArrayDeque<>(List.of(element));
		while (!pending.isEmpty()) {
			BasicTokenElementInfo current = pending.pop();
			// Only quoted includes at the start of a line match, whatever preprocessor condition
			// or block comment surrounds them; angle-bracket includes never match.
			Matcher matcher = INCLUDE.matcher(current.getText());
			while (matcher.find()) {
				// The including file's path is passed, not the starting file's, so nested includes
				// are resolved from where they appear.
				String path = fileIncludeLookup.resolve(current.getUniformPath(), matcher.group(1));
				// The starting file is skipped even when a cycle leads back to it, so it never
				// appears in its own result.
				if (path == null || included.containsKey(path) || path.equals(element.getUniformPath())) {
					continue;
				}
				BasicTokenElementInfo file = basicTokenElementIndex.getTokenElement(path);
				// A resolved path that the index lacks is dropped, and its own includes are not
				// followed.
				if (file != null) {
					included.put(path, file);
					pending.push(file);
				}
			}
		}
		return new ArrayList<>(included.values());
	}
}
