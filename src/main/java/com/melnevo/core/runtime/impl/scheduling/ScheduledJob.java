package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.Nullable;

/**
 * A job in the job queue or assigned to a worker: the {@link JobDescriptor} with the scheduler's data about it. The
 * id is unique over all projects and orders jobs of the same commit by the time they were scheduled.
 */
public class ScheduledJob implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The id. */
	private final long id;

	/** The job. */
	private final JobDescriptor job;

	/** The stores the job writes whose changes later jobs read as deltas. */
	private final ArrayList<String> requiredDeltas;

	/** The store and id of each delta the job reads as input. */
	private final PairList<String, Long> inputDeltas;

	/** The store and id of each virtual store the job may access. */
	private final PairList<String, Long> virtualStores;

	/** The time (in milliseconds) before which the job must not run; 0 if it may run at once. */
	private final long earliestScheduleTimestamp;

	/** How often the job has been run again after a failure. */
	private final int retryCount;

	/** Constructor for a job without deltas that may run at once. */
	public ScheduledJob(long id, JobDescriptor job) {
		// No deltas, no virtual stores, timestamp 0 so it may run at once, and retry count 0.
		this(id, job, List.of(), PairList.emptyPairList(), PairList.emptyPairList(), 0, 0);
	}

	/** Constructor. */
	public ScheduledJob(long id, JobDescriptor job, Collection<String> requiredDeltas,
			PairList<String, Long> inputDeltas, PairList<String, Long> virtualStores, long earliestScheduleTimestamp,
			int retryCount) {
		this.id = id;
		this.job = job;
		// Only this collection is copied into a new list; the two pair lists below are stored as
		// the caller passed them.
		this.requiredDeltas = new ArrayList<>(requiredDeltas);
		this.inputDeltas = inputDeltas;
		this.virtualStores = virtualStores;
		this.earliestScheduleTimestamp = earliestScheduleTimestamp;
		this.retryCount = retryCount;
	}

	/**
	 * Returns a copy of the job with the retry count that may run once the delay (in milliseconds) has passed; a
	 * delay of 0 lets it run at once.
	 */
	public static ScheduledJob copyWithRescheduleUpdate(ScheduledJob job, int retryCount, int delayMillis) {
		// A delay of 0 or less leaves 0, so any earlier timestamp of the job is dropped and it may
		// run at once.
		long earliestScheduleTimestamp = 0;
		if (delayMillis > 0) {
			// For example, a delay of 5000 at 1,000,000 ms gives 1,005,000 ms.
			earliestScheduleTimestamp = DateTimeUtils.millisNow() + delayMillis;
		}
		// The id is kept, so the copy equals the original and replaces it in collections keyed by
		// id.
		return new ScheduledJob(job.id, job.job, job.requiredDeltas, job.inputDeltas, job.virtualStores,
				earliestScheduleTimestamp, retryCount);
	}

	/** Returns the id. */
	public long getId() {
		return id;
	}

	/** Returns the job. */
	public JobDescriptor getJob() {
		return job;
	}

	/** Returns the id of the job's trigger. */
	public TriggerId<?> getTriggerId() {
		return job.getTriggerId();
	}

	/** Returns the name of the job's trigger (see {@link TriggerId#getName()}). */
	public String getTriggerName() {
		return job.getTriggerId().getName();
	}

	/** Returns the commit the job runs for, or {@code null}. */
	public @Nullable CommitDescriptor getSchedulingCommitDescriptor() {
		return job.getSchedulingCommitDescriptor();
	}

	/** Returns the stores the job writes whose changes later jobs read as deltas. */
	public List<String> getRequiredDeltas() {
		return requiredDeltas;
	}

	/** Returns the store and id of each delta the job reads as input. */
	public PairList<String, Long> getInputDeltas() {
		return inputDeltas;
	}

	/** Returns the store and id of each virtual store the job may access. */
	public PairList<String, Long> getVirtualStores() {
		return virtualStores;
	}

	/** Returns the time (in milliseconds) before which the job must not run; 0 if it may run at once. */
	public long getEarliestScheduleTimestamp() {
		return earliestScheduleTimestamp;
	}

	/** Returns how often the job has been run again after a failure. */
	public int getRetryCount() {
		return retryCount;
	}

	/** Returns whether the job reads the delta of the id. */
	/* package */ boolean usesDelta(long deltaId) {
		// Only the ids are compared; the store names are not looked at.
		return inputDeltas.getSecondList().contains(deltaId);
	}

	/** Returns whether the job may access the virtual store of the id. */
	/* package */ boolean usesVirtualStore(long virtualStoreId) {
		return virtualStores.getSecondList().contains(virtualStoreId);
	}

	@Override
	public boolean equals(Object other) {
		// Equality and hash code use only the id, so copies differing in retry count or timestamp
		// are still equal.
		return other instanceof ScheduledJob scheduledJob && id == scheduledJob.id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		return "#" + id + " " + job;
	}
}
