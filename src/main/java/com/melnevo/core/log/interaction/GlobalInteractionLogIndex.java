/*
 * Pairs ShortInteractionLog list entries with DetailedWorkerLog details in a store-backed log
 * index, registered under the string in NAME and, as an IGlobalIndex, not bound to any one
 * project.
 */
package com.melnevo.core.log.interaction;

import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.worker.DetailedWorkerLog;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/** The interactions with outside systems outside projects. */
@Index(name = GlobalInteractionLogIndex.NAME)
public class GlobalInteractionLogIndex extends LogIndexBase<ShortInteractionLog, DetailedWorkerLog> implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "global-interaction-log";

	/** Constructor. */
	public GlobalInteractionLogIndex(IStore store) {
		super(store);
	}
}
