package com.melnevo.core.log.service;

import com.melnevo.core.log.LogIndexBase;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/** The critical events reported by the REST service calls of a project. */
@Index(name = ProjectCriticalEventServiceLogIndex.NAME)
public class ProjectCriticalEventServiceLogIndex extends LogIndexBase<ShortCriticalEventServiceLog, DetailedServiceLog>
		implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "project-critical-event-service-log";

	/** Constructor. */
	public ProjectCriticalEventServiceLogIndex(IStore store) {
		// Short entries keep the counts of the call they copy, so a call's events share its level.
		super(store);
	}
}
