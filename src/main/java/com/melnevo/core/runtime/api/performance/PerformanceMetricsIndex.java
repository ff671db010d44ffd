package com.melnevo.core.runtime.api.performance;

import java.util.List;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.schema.EStorageOption;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.date.DateTimeUtils;

/** The analysis performance of a project (see {@link PerformanceIndexBase}), kept in the project's storage. */
@Index(name = PerformanceMetricsIndex.NAME, options = EStorageOption.NO_ROLLBACK)
public class PerformanceMetricsIndex extends PerformanceIndexBase implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "performance-metrics";

	/** Constructor. */
	public PerformanceMetricsIndex(IStore store) {
		super(store);
	}

	/** Records the completion of the analysis of commits (revisions) in a project's performance index. */
	public static class CompletedRevisionSupport {

		/** Records that the analysis of the commits is complete now. */
		public void recordCompletedRevisions(PerformanceIndexBase performanceIndex, List<CommitDescriptor> commits)
				throws StorageException {
			// One timestamp for all commits, so their durations differ only by their scheduling
			// times.
			long now = DateTimeUtils.millisNow();
			for (CommitDescriptor commit : commits) {
				// Commits without a scheduling time are skipped; an empty list records nothing.
				performanceIndex.recordCompleted(commit, now);
			}
		}
	}
}
