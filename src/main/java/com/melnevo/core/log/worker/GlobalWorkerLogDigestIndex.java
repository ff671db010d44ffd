package com.melnevo.core.log.worker;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/** The repetitions of the worker log messages outside projects. */
@Index(name = GlobalWorkerLogDigestIndex.NAME)
public class GlobalWorkerLogDigestIndex extends WorkerLogDigestIndexBase implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "global-worker-log-digest";

	/** Constructor. */
	public GlobalWorkerLogDigestIndex(IStore store) {
		// The digest lookup is inherited from WorkerLogDigestIndexBase; this class only adds the
		// index name and the global scope.
		super(store);
	}
}
