package com.melnevo.index.resource;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/** The compile commands of a project's C and C++ files, by uniform path; this server receives none. */
@Index(name = "compile-commands")
public class CompileCommandIndex implements IProjectIndex {

	/** Constructor. */
	public CompileCommandIndex(IStore store) {
		// no compile commands are stored
	}
}
