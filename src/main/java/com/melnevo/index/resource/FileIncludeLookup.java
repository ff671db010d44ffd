package com.melnevo.index.resource;

import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.resource.path_lookup.PreloadedPathLookup;

import java.nio.file.Path;

import org.conqat.engine.persistence.store.StorageException;

/**
 * Resolves the file that an {@code #include "…"} of a project file names to the uniform path of a project file:
 * relative to the including file's folder first, else the one file whose path ends with it. System includes are
 * left to the {@link SystemIncludeFileLookup}.
 */
public class FileIncludeLookup {

	/** The project's files. */
	private final PreloadedPathLookup pathLookup;

	/** Constructor. */
	public FileIncludeLookup(PreloadedPathLookup pathLookup, SystemIncludeFileLookup systemIncludeFileLookup) {
		this.pathLookup = pathLookup;
	}

	/** Constructor for a lookup over the files in the path lookup index now. */
	public FileIncludeLookup(PathLookupIndex pathLookupIndex, SystemIncludeFileLookup systemIncludeFileLookup)
			throws StorageException {
		this(pathLookupIndex.createPreloadedLookup(), systemIncludeFileLookup);
	}

	/** Returns the uniform path of the included file, {@code null} if it is no project file. */
	public String resolve(String includingPath, String include) {
		// A path without folder, such as "main.c", has no parent, so only the lookup by path
		// ending is tried.
		Path folder = Path.of(includingPath).getParent();
		if (folder != null) {
			// Normalizing resolves "..": "src/a/x.c" including "../b.h" gives "src/b.h".
			// Backslashes are turned into the slashes of uniform paths.
			String relative = folder.resolve(include).normalize().toString().replace('\\', '/');
			if (pathLookup.contains(relative)) {
				return relative;
			}
		}
		// The lookup by path ending may find no file and then gives null.
		return pathLookup.lookup(include);
	}
}
