package com.melnevo.core.log.worker;

import com.melnevo.core.log.LogIndexBase;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/** The log of the jobs of a project. */
@Index(name = ProjectWorkerLogIndex.NAME)
public class ProjectWorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog> implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "project-worker-log";

	/** Constructor. */
	public ProjectWorkerLogIndex(IStore store) {
		// Project-scoped counterpart of GlobalWorkerLogIndex, holding the same short and detailed
		// entry types.
		super(store);
	}
}
