package com.melnevo.core.runtime.api.performance;

import com.melnevo.core.index.IndexLayer;

import java.time.Duration;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Base of the index of a project's analysis performance: per commit, when its first job was scheduled and how long it
 * took from then until the analysis of the commit was complete.
 */
public abstract class PerformanceIndexBase {

	/** Prefix of the keys of the scheduling times. */
	private static final String SCHEDULED_PREFIX = "scheduled/";

	/** Prefix of the keys of the analysis durations (in milliseconds). */
	private static final String DURATION_PREFIX = "duration/";

	/** The times and durations (in milliseconds) by commit. */
	private final ValueIndex<Long> delegate;

	/** Constructor. */
	protected PerformanceIndexBase(IStore store) {
		// Stores the values as serialized Longs.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Opens the index of the project. */
	public static PerformanceIndexBase open(IndexLayer indexLayer, InternalProjectId projectId)
			throws StorageException {
		return indexLayer.openProjectIndex(projectId, PerformanceMetricsIndex.class, null);
	}

	/** Records the time a job for the commit was scheduled, unless an earlier one is recorded. */
	public void recordScheduledIfAbsent(CommitDescriptor commit, long millis) throws StorageException {
		// The first recorded time wins, so later jobs for the same commit leave it unchanged.
		if (delegate.getValue(SCHEDULED_PREFIX + commit) == null) {
			delegate.setValue(SCHEDULED_PREFIX + commit, millis);
		}
	}

	/**
	 * Records that the analysis of the commit was complete at the time, as the duration since its first job was
	 * scheduled; nothing is recorded for a commit without a recorded scheduling time.
	 */
	public void recordCompleted(CommitDescriptor commit, long millis) throws StorageException {
		Long scheduled = delegate.getValue(SCHEDULED_PREFIX + commit);
		if (scheduled != null) {
			// For example, scheduled at 1000 and complete at 4500 records 3500 ms. A later
			// completion overwrites this, still measured from the first scheduling.
			delegate.setValue(DURATION_PREFIX + commit, millis - scheduled);
		}
	}

	/** Returns how long the analysis of the commit took, or {@code null} if it is not recorded. */
	public Duration getAnalysisDuration(CommitDescriptor commit) throws StorageException {
		// Null if no completion was recorded or the commit had no scheduling time.
		Long millis = delegate.getValue(DURATION_PREFIX + commit);
		if (millis == null) {
			return null;
		}
		return Duration.ofMillis(millis);
	}
}
