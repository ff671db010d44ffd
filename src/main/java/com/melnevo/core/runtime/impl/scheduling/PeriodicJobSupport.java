package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.date.DateTimeUtils;

/**
 * Schedules the jobs of the periodic triggers of a project: a first run when the triggers are loaded and, after each
 * run, the next one. The runs of a trigger fall on a grid of its period, shifted by the project's scheduling offset.
 * While the project's indexes are known to be invalid, no periodic jobs are scheduled.
 */
public class PeriodicJobSupport {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The project. */
	private final InternalProjectId projectId;

	/** The project's progress index. */
	private final AnalysisProgressIndexBase progressIndex;

	/** Schedules the jobs. */
	private final SchedulingHelper schedulingHelper;

	/** Whether the project's indexes are known to be invalid. */
	private volatile boolean invalid;

	/** Constructor. */
	public PeriodicJobSupport(InternalProjectId projectId, AnalysisProgressIndexBase progressIndex,
			SchedulingHelper schedulingHelper, IndexLayer indexLayer) throws StorageException {
		this.projectId = projectId;
		this.progressIndex = progressIndex;
		this.schedulingHelper = schedulingHelper;
		// Starts from the flag stored in the progress index, so an invalid state recorded earlier
		// still blocks periodic scheduling for a new instance.
		invalid = progressIndex.isInvalid();
	}

	/**
	 * Schedules a job for each configured periodic trigger, to run after the delay; unless forced, only for the
	 * triggers that have no job yet.
	 */
	public void schedulePeriodicJobs(int delaySeconds, boolean force) throws StorageException {
		// Only periodic triggers are considered. Unless forced, a trigger that already has a job
		// keeps it, so its planned run time is not moved.
		for (Map.Entry<TriggerId<?>, ITrigger> trigger : schedulingHelper.getTriggerCache().getConfiguredTriggers()
				.entrySet()) {
			if (trigger.getValue().isPeriodic()
					&& (force || !schedulingHelper.existsJob(trigger.getKey(), null, true))) {
				// The multiplication is done in long arithmetic, so large delays cannot overflow
				// int. A delay of 0 makes the job eligible at once.
				scheduleRun(trigger.getKey(), DateTimeUtils.millisNow() + delaySeconds * 1000L);
			}
		}
	}

	/** Schedules the next run of the periodic trigger after a run, unless a run of it is already queued. */
	public void scheduleNextRun(TriggerId<?> triggerId, Duration period) {
		// Skips scheduling if a job of this trigger without a scheduling commit is already queued,
		// so a trigger never has two pending periodic runs.
		if (schedulingHelper.existsJobWithoutSchedulingCommit(triggerId)) {
			return;
		}
		// Clamped to at least 1 ms, because a zero period would make floorDiv throw
		// ArithmeticException.
		long periodMillis = Math.max(1, period.toMillis());
		long offsetMillis = schedulingHelper.getSchedulingOffset(period).toMillis();
		long now = DateTimeUtils.millisNow();
		// Rounds down to the last grid point at or before now, then adds one period, so the run is
		// always strictly after now. Example: period 60000, offset 5000, now 130000 gives
		// floorDiv(125000, 60000) = 2, so 2 * 60000 + 60000 + 5000 = 185000. floorDiv also keeps
		// the grid correct when now - offset is negative.
		scheduleRun(triggerId, Math.floorDiv(now - offsetMillis, periodMillis) * periodMillis + periodMillis
				+ offsetMillis);
	}

	private void scheduleRun(TriggerId<?> triggerId, long earliestTimestamp) {
		// Both entry points pass through here, so no periodic job is scheduled while the project
		// is invalid.
		if (invalid) {
			LOGGER.debug("Not scheduling periodic trigger {} of project {} as its indexes are invalid", triggerId,
					projectId);
			return;
		}
		JobDescriptor job = new JobDescriptor(projectId, triggerId, null, null, "Periodic run");
		// rescheduling takes over the earliest time of the given job, whose id is replaced by a new one
		schedulingHelper.rescheduleJob(new ScheduledJob(0, job, List.of(), PairList.emptyPairList(),
				PairList.emptyPairList(), earliestTimestamp, 0));
	}

	/** Returns whether the project's indexes are known to be invalid. */
	public boolean isInvalid() {
		return invalid;
	}

	/** Records that the project's indexes are invalid; periodic jobs are no longer scheduled. */
	public void markInvalid() {
		// The in-memory flag is set first, so scheduling stops even if storing the state fails
		// below.
		invalid = true;
		try {
			progressIndex.markInvalid();
		} catch (StorageException e) {
			LOGGER.error("Could not store that the indexes of project " + projectId + " are invalid: "
					+ e.getMessage(), e);
		}
	}
}
