package com.melnevo.core.runtime.impl.analysis.trigger;

import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;

import java.time.Duration;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/**
 * A trigger as the scheduler runs it: compiled once per project from its configuration (see {@code TriggerCache}),
 * it runs any number of jobs, possibly at the same time, so it keeps no state of a job in its fields. Besides running
 * a job it tells the scheduler which stores its jobs write, which decides the order and concurrency of jobs and the
 * rollbacks of conflicting ones. A trigger class has a constructor taking the trigger's
 * {@link com.melnevo.core.analysis.configuration.TriggerDescription} or a constructor without parameters.
 */
public interface ITrigger {

	/**
	 * Runs the job and returns the actions the scheduler takes once the job has finished. A thrown exception makes
	 * the job fail: it is run again if {@link #shouldRescheduleOnError()}, else the analysis of its commit is rolled
	 * back.
	 */
	Collection<? extends IPostTriggerAction> execute(ScheduledJob job, IndexLayer indexLayer) throws Exception;

	/** Returns the names of the project stores the jobs of this trigger write. */
	Set<String> getWriteStores();

	/**
	 * Returns the names of the stores written by the jobs of this trigger and by the jobs these schedule in turn. A
	 * job at a commit conflicts with writes to these stores at later commits.
	 */
	default Set<String> getTransitiveWriteStores() {
		// A trigger whose jobs schedule further jobs must add those jobs' stores. Otherwise
		// conflicts in those stores at later commits are missed.
		return getWriteStores();
	}

	/** Returns the names of the stores whose changes the jobs of this trigger read as deltas. */
	default Set<String> getInputDeltaStores() {
		// Empty by default: the jobs read no store as a delta.
		return Set.of();
	}

	/** Returns the period after which the trigger runs again, empty for a trigger that runs only when scheduled. */
	default Optional<Duration> getPeriod() {
		return Optional.empty();
	}

	/** Returns whether the trigger runs periodically. */
	default boolean isPeriodic() {
		// Derived from getPeriod, so overriding getPeriod is enough. A trigger that overrides this
		// must keep it consistent with getPeriod.
		return getPeriod().isPresent();
	}

	/** Returns whether a job of this trigger may write at a commit older than existing writes and so need a rollback. */
	default boolean canCauseSchedulingConflicts() {
		// True by default, so every job is checked for conflicts unless the trigger overrides
		// this.
		return true;
	}

	/** Returns whether a job that caused a rollback stays queued (instead of being redone by the rollback). */
	default boolean preserveInCaseOfRollback() {
		return false;
	}

	/** Returns whether a failed job is run again (a limited number of times). */
	default boolean shouldRescheduleOnError() {
		return false;
	}

	/**
	 * Returns whether a queued job of this trigger announces the analysis of its commit: later commits of the branch
	 * wait until it has run, as it schedules further jobs for its commit.
	 */
	default boolean isPreAnnouncing() {
		// False by default, so later commits of the branch do not wait for this trigger's jobs.
		return false;
	}

	/** Returns whether the trigger imports external data, which is imported again when new code commits arrive. */
	default boolean isExternalDataTrigger() {
		return false;
	}

	/** Returns the lane of the workers that run the jobs of this trigger. */
	default EWorkerLane getLane() {
		// Privileged triggers override this to run in their own lane.
		return EWorkerLane.DEFAULT;
	}
}
