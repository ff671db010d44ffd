package com.melnevo.core.runtime.impl.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.core.runtime.impl.rollback.RollbackTrigger;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;
import com.melnevo.server.TestServer;

/**
 * The scheduler's rules: the order in which jobs are handed out, worker lanes, rollbacks of conflicting jobs and of
 * failed jobs, postponed rollback loops and periodic triggers.
 */
class SchedulerTest {

	private static final CommitDescriptor MAIN_1000 = new CommitDescriptor("main", 1000);

	private static final CommitDescriptor MAIN_2000 = new CommitDescriptor("main", 2000);

	private IndexLayer indexLayer;

	private InternalProjectId projectId;

	@BeforeEach
	void createProject() throws Exception {
		indexLayer = new IndexLayer();
		projectId = TestServer.addDemoProject(indexLayer).getInternalId();
	}

	/**
	 * Jobs go out by commit (jobs without commit first); a job waits while an assigned or earlier job writes one of its
	 * stores, others pass it.
	 */
	@Test
	void handsOutJobsByCommitAndHoldsBackJobsWritingBusyStores() throws Exception {
		// Scheduled out of commit order: 2000 before 1000.
		SchedulingHelper helper = openHelper();
		helper.scheduleJob(job(StoreATrigger.class, MAIN_2000));
		helper.scheduleJob(job(StoreATrigger.class, MAIN_1000));
		helper.scheduleJob(job(StoreBTrigger.class, new CommitDescriptor("main", 3000)));
		helper.scheduleJob(job(StoreATrigger.class, null));

		// The job without commit goes first and, while assigned, keeps store a busy.
		ScheduledJob first = next(helper, EWorkerLane.DEFAULT).orElseThrow();
		assertEquals(null, first.getSchedulingCommitDescriptor());
		// The job at 3000 writes store b, so it passes the two jobs waiting on store a.
		assertEquals(3000, next(helper, EWorkerLane.DEFAULT).orElseThrow().getSchedulingCommitDescriptor().getTimestamp());
		assertTrue(next(helper, EWorkerLane.DEFAULT).isEmpty());

		// Removing the first job frees store a. The job at 1000 then goes out before the one at
		// 2000, though it was scheduled later.
		helper.getAssignedJobs().removeJob(first);
		assertEquals(MAIN_1000, next(helper, EWorkerLane.DEFAULT).orElseThrow().getSchedulingCommitDescriptor());
	}

	/** A privileged worker takes only privileged jobs; while the project is being deleted, only those go out. */
	@Test
	void selectsJobsByLaneAndDeletionState() throws Exception {
		SchedulingHelper helper = openHelper();
		helper.scheduleJob(job(StoreATrigger.class, null));
		helper.scheduleJob(job(PrivilegedStoreBTrigger.class, null));

		// The privileged lane takes only the privileged job and leaves the store-a job queued.
		assertEquals(TriggerId.of(PrivilegedStoreBTrigger.class),
				next(helper, EWorkerLane.PRIVILEGED).orElseThrow().getTriggerId());
		assertTrue(next(helper, EWorkerLane.PRIVILEGED).isEmpty());

		helper.scheduleJob(job(PrivilegedStoreBTrigger.class, null));
		// Clears the assigned jobs so that no store is busy and only the deletion state decides.
		for (ScheduledJob job : helper.getAssignedJobs().getAllJobs()) {
			helper.getAssignedJobs().removeJob(job);
		}
		helper.getAssignedJobs().setDeletingProject(true);
		assertEquals(TriggerId.of(PrivilegedStoreBTrigger.class),
				next(helper, EWorkerLane.DEFAULT).orElseThrow().getTriggerId());
		// The store-a job is still held back while the project is being deleted.
		assertTrue(next(helper, EWorkerLane.DEFAULT).isEmpty());
	}

	/**
	 * A job writing a store at an older commit than an earlier job rolls back the analysis from its commit instead of
	 * being queued; after the rollback it is accepted.
	 */
	@Test
	void rollsBackOnConflictingJob() throws Exception {
		SchedulingHelper helper = openHelper();
		// Records a write of store a at 2000.
		runAt(helper, MAIN_2000);

		// Going back to 1000 on store a conflicts with the write at 2000.
		helper.scheduleJob(job(StoreATrigger.class, MAIN_1000));
		ScheduledJob rollback = helper.getJobQueue().getAllJobs().getFirst();
		// Only the rollback is queued, not the job itself.
		assertEquals(1, helper.getJobQueue().size());
		assertEquals(RollbackTrigger.TRIGGER_ID, rollback.getTriggerId());
		// One millisecond before the conflicting commit, so the analysis returns to its state
		// before 1000.
		assertEquals(new CommitDescriptor("main", 999), rollback.getSchedulingCommitDescriptor());

		runRollback(helper);
		// After the rollback, the same job is queued as itself.
		helper.scheduleJob(job(StoreATrigger.class, MAIN_1000));
		assertEquals(TriggerId.of(StoreATrigger.class), helper.getJobQueue().getAllJobs().getFirst().getTriggerId());
	}

	/** A rollback whose id already ran twice is postponed for manual inspection instead of queued again. */
	@Test
	void postponesRepeatedRollback() throws Exception {
		SchedulingHelper helper = openHelper();
		// Rollbacks with id loop run in the first two rounds. The third is postponed, and nothing
		// is queued.
		for (int i = 0; i < 3; i++) {
			runAt(helper, MAIN_2000);
			helper.scheduleJob(job(StoreATrigger.class, MAIN_1000).withRollbackId("loop"));
			if (i < 2) {
				runRollback(helper);
			}
		}
		assertTrue(helper.getJobQueue().isEmpty());
		assertEquals("loop", indexLayer.openProjectIndex(projectId, PostponedRollbackIndex.class, null)
				.getPostponedRollbacks().getFirst().id());
	}

	/**
	 * Run by the worker threads, a periodic trigger runs again after its period, and a failing job rolls back the
	 * analysis of its commit, also one that fails an assertion, after which the worker runs the next job.
	 */
	@Test
	void workersRunPeriodicTriggersAgainAndRollBackFailedJobs() throws Exception {
		// The counter is static and outlives a single test, so it is reset to zero here.
		PeriodicTrigger.RUNS.set(0);
		indexLayer.openProjectIndex(projectId, TriggerIndex.class, null).setTrigger(
				new TriggerDescription(TriggerId.of(PeriodicTrigger.class), Map.of("period-millis", "50")));
		Scheduler scheduler = Scheduler.start(indexLayer);
		try {
			// Two runs show the trigger ran again after its 50 ms period.
			awaitTrue(() -> PeriodicTrigger.RUNS.get() >= 2);

			ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, job(FailingTrigger.class, MAIN_1000));
			AnalysisProgressIndexBase progressIndex = AnalysisProgressIndexBase.open(indexLayer, projectId);
			// Rolled back to just before 1000. Calling equals on the Long also copes with no write
			// being recorded yet.
			awaitTrue(() -> Long.valueOf(999).equals(progressIndex.getNewestStoreWrites("a").get("main")));

			// An AssertionError is an Error, not an Exception, yet it still rolls back, here to
			// 1999.
			ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, job(AssertingTrigger.class, MAIN_2000));
			awaitTrue(() -> Long.valueOf(1999).equals(progressIndex.getNewestStoreWrites("a").get("main")));
			// A further failing job shows the worker survived the assertion error and took the
			// next job.
			ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, job(FailingTrigger.class, MAIN_1000));
			awaitTrue(() -> Long.valueOf(999).equals(progressIndex.getNewestStoreWrites("a").get("main")));
		} finally {
			// Stops the worker threads even when an await fails.
			scheduler.stop();
		}
	}

	private SchedulingHelper openHelper() throws Exception {
		AtomicReference<SchedulingHelper> helper = new AtomicReference<>();
		// The helper is taken out of the callback and used after the callback returns.
		new SchedulingData(indexLayer).getProjectSchedulingData(projectId).runWithSchedulingHelper(helper::set);
		return helper.get();
	}

	private JobDescriptor job(Class<?> triggerClass, CommitDescriptor commit) {
		return new JobDescriptor(projectId, triggerClass, commit, null, "test");
	}

	private static Optional<ScheduledJob> next(SchedulingHelper helper, EWorkerLane lane) throws Exception {
		return helper.extractAndAssignNextJob(lane);
	}

	/** Runs a job writing store {@code a} at the commit, as a worker does (only its store write matters). */
	private static void runAt(SchedulingHelper helper, CommitDescriptor commit) throws Exception {
		helper.scheduleJob(new JobDescriptor(helper.getInternalProjectId(), StoreATrigger.class, commit, null, "test"));
		// Taking and then removing the job stands for running it; the trigger itself does nothing.
		helper.getAssignedJobs().removeJob(next(helper, EWorkerLane.DEFAULT).orElseThrow());
	}

	/** Runs the queued rollback job and applies its result, as a worker does. */
	private void runRollback(SchedulingHelper helper) throws Exception {
		// Rollback jobs go out on the privileged lane.
		ScheduledJob rollback = next(helper, EWorkerLane.PRIVILEGED).orElseThrow();
		// The post-trigger actions are applied before the job is removed, as a worker does.
		for (IPostTriggerAction action : helper.getTriggerCache().getTrigger(rollback).execute(rollback, indexLayer)) {
			action.apply(helper, rollback);
		}
		helper.getAssignedJobs().removeJob(rollback);
	}

	private static void awaitTrue(Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms for at most 10 seconds.
		long end = System.currentTimeMillis() + Duration.ofSeconds(10).toMillis();
		while (!condition.call()) {
			assertTrue(System.currentTimeMillis() < end, "condition not met in time");
			Thread.sleep(10);
		}
	}

	/** Writes store {@code a}. */
	private static class StoreATrigger implements ITrigger {

		@Override
		public List<IPostTriggerAction> execute(ScheduledJob job, IndexLayer indexLayer) {
			return List.of();
		}

		@Override
		public Set<String> getWriteStores() {
			return Set.of("a");
		}
	}

	/** Writes store {@code b}. */
	private static class StoreBTrigger extends StoreATrigger {

		@Override
		public Set<String> getWriteStores() {
			return Set.of("b");
		}
	}

	/** A privileged trigger writing store {@code b}. */
	private static class PrivilegedStoreBTrigger extends PrivilegedTrigger {

		@Override
		public List<IPostTriggerAction> execute(ScheduledJob job, IndexLayer indexLayer) {
			return List.of();
		}

		@Override
		public Set<String> getWriteStores() {
			return Set.of("b");
		}
	}

	/** Writes store {@code a} and fails. */
	private static class FailingTrigger extends StoreATrigger {

		/**
		 * Writes store a, so this failure rolls back store a at the job's commit.
		 */
		@Override
		public List<IPostTriggerAction> execute(ScheduledJob job, IndexLayer indexLayer) {
			throw new IllegalStateException("failing on purpose");
		}
	}

	/** Writes store {@code a} and fails an assertion. */
	private static class AssertingTrigger extends StoreATrigger {

		@Override
		public List<IPostTriggerAction> execute(ScheduledJob job, IndexLayer indexLayer) {
			throw new AssertionError("failing on purpose");
		}
	}

	/** Counts its runs; its period is its parameter {@code period-millis}. */
	private static class PeriodicTrigger extends StoreBTrigger {

		/**
		 * Static because the scheduler creates the instances, not the test, which sees the runs
		 * only through this counter. The trigger writes store b, so it never keeps store a busy.
		 */
		private static final AtomicInteger RUNS = new AtomicInteger();

		private final Duration period;

		private PeriodicTrigger(TriggerDescription description) {
			// A missing or non-numeric parameter throws NumberFormatException.
			period = Duration.ofMillis(Long.parseLong(description.getParameters().get("period-millis")));
		}

		@Override
		public List<IPostTriggerAction> execute(ScheduledJob job, IndexLayer indexLayer) {
			RUNS.incrementAndGet();
			return List.of();
		}

		@Override
		public Optional<Duration> getPeriod() {
			return Optional.of(period);
		}
	}
}
