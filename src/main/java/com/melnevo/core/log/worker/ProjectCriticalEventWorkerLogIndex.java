package com.melnevo.core.log.worker;

import com.melnevo.core.log.LogIndexBase;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/** The critical events reported by the jobs of a project. */
@Index(name = ProjectCriticalEventWorkerLogIndex.NAME)
public class ProjectCriticalEventWorkerLogIndex extends LogIndexBase<ShortCriticalEventWorkerLog, DetailedWorkerLog>
		implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "project-critical-event-worker-log";

	/** Constructor. */
	public ProjectCriticalEventWorkerLogIndex(IStore store) {
		// Counterpart of GlobalCriticalEventWorkerLogIndex for one project, with the same short
		// and detailed entry types.
		super(store);
	}
}
