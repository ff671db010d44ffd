package com.melnevo.core.log.worker;

import com.melnevo.core.log.LogIndexBase;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/** The critical events reported by the jobs outside projects. */
@Index(name = GlobalCriticalEventWorkerLogIndex.NAME)
public class GlobalCriticalEventWorkerLogIndex extends LogIndexBase<ShortCriticalEventWorkerLog, DetailedWorkerLog>
		implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "global-critical-event-worker-log";

	/** Constructor. */
	public GlobalCriticalEventWorkerLogIndex(IStore store) {
		// Has its own index name, so critical events are stored apart from the ordinary entries of
		// GlobalWorkerLogIndex.
		super(store);
	}
}
