package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;

/**
 * Tells the job queue which stores a privileged trigger writes. Privileged triggers may write any store of their
 * project; one that names no write stores is taken to write all of them, so that its jobs run alone in the project.
 */
public class PrivilegedTriggerWriteStoreOracle {

	/** Returns whether the trigger may write all stores of its project. */
	public boolean writesAllStores(PrivilegedTrigger trigger) {
		// An empty set means all stores, not none. Such a trigger's jobs therefore conflict with
		// every other job of the project.
		return trigger.getWriteStores().isEmpty();
	}
}
