package com.melnevo.core.log.service;

import com.melnevo.core.log.LogIndexBase;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/** The service log of the REST service calls of a project. */
@Index(name = ProjectServiceLogIndex.NAME)
public class ProjectServiceLogIndex extends LogIndexBase<ShortServiceLog, DetailedServiceLog> implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "project-service-log";

	/** Constructor. */
	public ProjectServiceLogIndex(IStore store) {
		// Calls that logged only debug messages are stored under INFO, never DEBUG.
		super(store);
	}
}
