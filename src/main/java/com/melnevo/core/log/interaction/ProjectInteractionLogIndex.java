package com.melnevo.core.log.interaction;

import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.worker.DetailedWorkerLog;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/** The interactions with outside systems of a project. */
@Index(name = ProjectInteractionLogIndex.NAME)
public class ProjectInteractionLogIndex extends LogIndexBase<ShortInteractionLog, DetailedWorkerLog> implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "project-interaction-log";

	/** Constructor. */
	public ProjectInteractionLogIndex(IStore store) {
		// Detailed entries are worker logs, stored under the identifier of their short interaction
		// entry.
		super(store);
	}
}
