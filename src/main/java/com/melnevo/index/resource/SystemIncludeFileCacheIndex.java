package com.melnevo.index.resource;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/** The cache of the system include files (of configured system include directories) shared by all projects. */
@Index(name = "system-include-file-cache")
public class SystemIncludeFileCacheIndex implements IGlobalIndex {

	/** Constructor. */
	public SystemIncludeFileCacheIndex(IStore store) {
		// no system include directories are configured, so nothing is cached
	}
}
