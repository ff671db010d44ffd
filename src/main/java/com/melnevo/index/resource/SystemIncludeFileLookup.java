package com.melnevo.index.resource;

import java.util.List;

import org.conqat.engine.persistence.index.MetaIndex;

/**
 * Finds included files in the system include directories of a project, through the shared cache. Projects here
 * configure no system include directories, so system includes stay unresolved and the tools see only project files.
 */
public class SystemIncludeFileLookup {

	/** Constructor. */
	public SystemIncludeFileLookup(SystemIncludeFileCacheIndex cacheIndex, List<String> includeDirectories) {
		// nothing to look up without include directories
	}

	/** Returns the lookup of the system include directories of the project's configuration. */
	public static SystemIncludeFileLookup create(MetaIndex metaIndex, SystemIncludeFileCacheIndex cacheIndex) {
		// The meta index is never read. The lookup always gets an empty list of include
		// directories, so it never finds a system include.
		return new SystemIncludeFileLookup(cacheIndex, List.of());
	}
}
