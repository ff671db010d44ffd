package com.melnevo.core.runtime.impl.analysis.trigger;

import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;

import java.util.Set;

/**
 * A trigger that runs outside the regular analysis of a project, e.g. a rollback or a job a user requested. It is not
 * configured per project but scheduled by its class, runs in the {@link EWorkerLane#PRIVILEGED} lane and may write any
 * store: one that names no write stores runs alone in its project. Its jobs are handed out even while the project is
 * being deleted.
 */
public abstract class PrivilegedTrigger implements ITrigger {

	/** Names no write stores, i.e. may write all stores of the project. */
	@Override
	public Set<String> getWriteStores() {
		// The empty set means all stores, not none. It makes getConcurrency return EXCLUSIVE.
		return Set.of();
	}

	/** Returns whether its jobs run alone in their project (no write stores named) or beside others. */
	public ETriggerConcurrency getConcurrency() {
		// A subclass that names its write stores runs beside other jobs, isolated by those stores.
		return getWriteStores().isEmpty() ? ETriggerConcurrency.EXCLUSIVE : ETriggerConcurrency.OUTPUT_ISOLATED;
	}

	@Override
	public EWorkerLane getLane() {
		return EWorkerLane.PRIVILEGED;
	}
}
