/*
 * Runs the external upload retriever and persister against a fresh demo project and checks which
 * schedule or rollback actions they return. Test methods fill the shared UPLOADS list, and run()
 * creates the step reflectively and reduces its actions to strings such as "schedule main:1000" or
 * "rollback to main:999". The commit tree index keeps the same name in every run, so uploads seen
 * in one run are remembered by the next run on the same project. Rollbacks name the newest kept
 * commit, which is one millisecond before the offending upload.
 */
package com.melnevo.index.external.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.index.repository.FirstCodeCommitIndex;
import com.melnevo.server.TestServer;

/**
 * The rollback rules of the external upload steps: an upload that is gone, an upload older than the newest one of its
 * branch, an analysed upload older than the first code commit of its branch, and a scheduled commit missing from the
 * tree each request a rollback to just before it; a new upload older than the first code commit is skipped.
 */
class ExternalUploadRollbackTest {

	/** The uploads that the retriever finds. */
	private static final List<ParentedCommitDescriptor> UPLOADS = new ArrayList<>();

	private IndexLayer indexLayer;

	private InternalProjectId projectId;

	@BeforeEach
	void createProject() throws Exception {
		// The list is static because run() builds TestRetriever through its no-argument
		// constructor and cannot hand it state, so it must be emptied before each test.
		UPLOADS.clear();
		indexLayer = new IndexLayer();
		projectId = TestServer.addDemoProject(indexLayer).getInternalId();
	}

	@Test
	void deletedUploadRollsBackItsBranch() throws Exception {
		upload(1000);
		upload(2000);
		// Both uploads are pending, but only the oldest one, 1000, is expected to be scheduled in
		// this run.
		assertEquals("[schedule main:1000]", run(TestRetriever.class, null));
		// Dropping 1000 after it was seen makes it a deleted upload, so the expected rollback
		// keeps only commits up to 1000 - 1 = 999.
		UPLOADS.removeFirst();
		assertEquals("[rollback to main:999]", run(TestRetriever.class, null));
	}

	@Test
	void uploadOlderThanNewestOfBranchRollsBack() throws Exception {
		upload(2000);
		assertEquals("[schedule main:2000]", run(TestRetriever.class, null));
		// 1000 arrives after 2000 was already seen, so the branch is rolled back to before 1000.
		upload(1000);
		assertEquals("[rollback to main:999]", run(TestRetriever.class, null));
	}

	@Test
	void uploadsBeforeFirstCodeCommitAreSkippedOrRolledBack() throws Exception {
		upload(1000);
		assertEquals("[schedule main:1000]", run(TestRetriever.class, null));
		openFirstCodeCommitIndex().insertCodeCommit(new CommitDescriptor("main", 1500));
		upload(2000);
		// The already analysed upload 1000 now lies before the first code commit 1500, which
		// triggers the rollback even though 2000 itself is valid.
		assertEquals("[rollback to main:999]", run(TestRetriever.class, null));

		// A second demo project receives both uploads as new; 1000 precedes the first code commit
		// and is skipped, so 2000 is scheduled instead.
		projectId = TestServer.addDemoProject(indexLayer).getInternalId();
		openFirstCodeCommitIndex().insertCodeCommit(new CommitDescriptor("main", 1500));
		assertEquals("[schedule main:2000]", run(TestRetriever.class, null));
	}

	@Test
	void persisterOfCommitMissingFromTreeRollsBack() throws Exception {
		// The persister receives commit 5000, which no retriever ever added to the tree, so it
		// expects a rollback to 4999.
		assertEquals("[rollback to main:4999]", run(TestPersister.class, new CommitDescriptor("main", 5000)));
	}

	/**
	 * This reads projectId when called, so after the reassignment it opens the second project's
	 * index.
	 */
	private FirstCodeCommitIndex openFirstCodeCommitIndex() throws Exception {
		return indexLayer.openNonCommitResolvingProjectStorageSystem(projectId)
				.openProjectIndex(FirstCodeCommitIndex.class, FirstCodeCommitIndex.NAME, null);
	}

	private static void upload(long timestamp) {
		UPLOADS.add(new ParentedCommitDescriptor("main", timestamp, List.of()));
	}

	/** Runs the step for the commit and describes the actions it returns. */
	private String run(Class<? extends AnalysisStepBase> stepClass, CommitDescriptor commit) throws Exception {
		TriggerBuilder trigger = new TriggerBuilder(stepClass);
		// The index name is the same in every run, so the tree written by one run is visible to
		// the next.
		trigger.setDynamicIndexName(CommitTreeIndex.class, CommitTreeIndex.createIndexName("uploads"));
		AnalysisStepBase step = stepClass.getDeclaredConstructor().newInstance();
		step.init(trigger.build());
		List<String> actions = new ArrayList<>();
		for (IPostTriggerAction action : step.execute(
				new ScheduledJob(1, new JobDescriptor(projectId, stepClass, commit, null, "test")), indexLayer)) {
			if (action instanceof IPostTriggerAction.ScheduleCommitJob schedule) {
				actions.add("schedule " + schedule.commit().getCommit().toServiceCallFormat());
			} else if (action instanceof IPostTriggerAction.RequestRollback rollback) {
				// Only the first kept commit is reported, which is the point the rollback returns
				// to.
				actions.add("rollback to " + rollback.rollbackRequest().keptCommits().stream()
						.map(CommitDescriptor::toServiceCallFormat).toList().getFirst());
			}
		}
		return actions.toString();
	}

	/** A retriever of the uploads in {@link #UPLOADS}. */
	static class TestRetriever extends ExternalUploadChangeRetrieverBase {

		@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
		private CommitTreeIndex commitTreeIndex;

		@Override
		protected CommitTreeIndex getCommitTreeIndex() {
			return commitTreeIndex;
		}

		@Override
		protected Collection<ParentedCommitDescriptor> getExternalUploadCommits() {
			// A copy is returned so that later changes by a test do not alter the uploads this run
			// already received.
			return List.copyOf(UPLOADS);
		}

		@Override
		protected EExternalUploadType getUploadType() {
			return EExternalUploadType.EXTERNAL_STORAGE;
		}
	}

	/** A persister of the uploads' tree. */
	static class TestPersister extends ExternalUploadChangePersisterBase {

		@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
		private CommitTreeIndex commitTreeIndex;

		@Override
		protected CommitTreeIndex getCommitTreeIndex() {
			return commitTreeIndex;
		}

		@Override
		protected EExternalUploadType getUploadType() {
			return EExternalUploadType.EXTERNAL_STORAGE;
		}
	}
}
