package com.melnevo.core.log.worker;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/** The repetitions of the worker log messages of a project. */
@Index(name = ProjectWorkerLogDigestIndex.NAME)
public class ProjectWorkerLogDigestIndex extends WorkerLogDigestIndexBase implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "project-worker-log-digest";

	/** Constructor. */
	public ProjectWorkerLogDigestIndex(IStore store) {
		// Project-scoped counterpart of GlobalWorkerLogDigestIndex; the digest lookup is inherited
		// unchanged.
		super(store);
	}
}
