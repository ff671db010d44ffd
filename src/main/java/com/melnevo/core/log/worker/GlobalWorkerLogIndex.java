package com.melnevo.core.log.worker;

import com.melnevo.core.log.LogIndexBase;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/** The log of the jobs outside projects. */
@Index(name = GlobalWorkerLogIndex.NAME)
public class GlobalWorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog> implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "global-worker-log";

	/** Constructor. */
	public GlobalWorkerLogIndex(IStore store) {
		// Uses the same entry types as ProjectWorkerLogIndex; only the name and the global scope
		// differ.
		super(store);
	}
}
