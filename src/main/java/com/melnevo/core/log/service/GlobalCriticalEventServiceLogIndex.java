package com.melnevo.core.log.service;

import com.melnevo.core.log.LogIndexBase;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/** The critical events reported by all REST service calls outside projects. */
@Index(name = GlobalCriticalEventServiceLogIndex.NAME)
public class GlobalCriticalEventServiceLogIndex extends LogIndexBase<ShortCriticalEventServiceLog, DetailedServiceLog>
		implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "global-critical-event-service-log";

	/** Constructor. */
	public GlobalCriticalEventServiceLogIndex(IStore store) {
		// Each critical event has its own identifier, so its detailed entry is stored under that
		// identifier, not the call's.
		super(store);
	}
}
