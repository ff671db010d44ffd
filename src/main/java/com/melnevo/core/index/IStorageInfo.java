package com.melnevo.core.index;

import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;

/** Gives access to the storage of the project that a request or an option validation works on. */
public interface IStorageInfo {

	/** Returns the storage system of the project. */
	ProjectStorageSystem getProjectStorageSystem();
}
