package com.melnevo.index.external.status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.collections.PairList;

/**
 * The processing status of the external upload commits of a project: per commit its full status
 * ({@link ExternalAnalysisStatusInfo}) and per partition the short status of each of its commits. Reads and writes go
 * through {@link #computeWithLock}, so that a reader never sees a commit's status half written.
 */
@Index(name = ExternalAnalysisStatusIndex.NAME,
		valueClasses = { ExternalAnalysisStatusInfo.class, ExternalAnalysisShortStatusInfo.class })
public class ExternalAnalysisStatusIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "external-analysis-status";

	/** Starts the keys of the full statuses, followed by the commit. */
	private static final String STATUS_PREFIX = "status#";

	/** Starts the keys of the partitions' statuses, followed by the partition, {@code #} and the commit. */
	private static final String PARTITION_PREFIX = "partition#";

	/** Guards the statuses of all projects. */
	private static final ReentrantLock LOCK = new ReentrantLock();

	/** The full statuses. */
	private final ValueIndex<ExternalAnalysisStatusInfo> statuses;

	/** The short statuses per partition. */
	private final ValueIndex<ExternalAnalysisShortStatusInfo> partitionStatuses;

	/** Constructor. */
	public ExternalAnalysisStatusIndex(IStore store) {
		// Both value indexes are built on the same store; the two key prefixes keep full and
		// partition entries apart.
		statuses = ValueIndex.forSerializable(store);
		partitionStatuses = ValueIndex.forSerializable(store);
	}

	/** Runs the computation on the index while holding its lock. */
	public <T> T computeWithLock(ILockedComputation<T> computation) throws StorageException {
		// The lock is static, so computations on the indexes of all projects wait on each other.
		// It is reentrant, so a computation may call computeWithLock again without deadlock.
		LOCK.lock();
		try {
			// Each call gets a new access object. A computation must not keep it and use it after
			// returning, since the lock is then released.
			return computation.compute(new LockedIndexAccess());
		} finally {
			LOCK.unlock();
		}
	}

	/** A computation on the locked index. */
	@FunctionalInterface
	public interface ILockedComputation<T> {

		/** Computes the result from the index. */
		T compute(LockedIndexAccess index) throws StorageException;
	}

	/** The access to the index while its lock is held. */
	public final class LockedIndexAccess {

		/**
		 * Private, so access objects only come from computeWithLock.
		 */
		private LockedIndexAccess() {
		}

		/** Stores the status of the commit, for itself and in each of its partitions. */
		public Void setStatus(ExternalAnalysisStatusInfo status, List<String> partitions,
				ExternalAnalysisShortStatusInfo shortStatus) throws StorageException {
			String commit = status.getCommit().toServiceCallFormat();
			// The full status is written before the partition entries. A failure midway leaves
			// some partitions with their previous entry.
			statuses.setValue(STATUS_PREFIX + commit, status);
			// Only the given partitions are overwritten; entries of partitions no longer listed
			// stay.
			for (String partition : partitions) {
				partitionStatuses.setValue(PARTITION_PREFIX + partition + "#" + commit, shortStatus);
			}
			return null;
		}

		/** Returns the full status of the commit, or {@code null}. */
		public ExternalAnalysisStatusInfo getStatus(CommitDescriptor commit) throws StorageException {
			return statuses.getValue(STATUS_PREFIX + commit.toServiceCallFormat());
		}

		/** Returns the full statuses of all upload commits. */
		public List<ExternalAnalysisStatusInfo> getAllDetailedStatuses() throws StorageException {
			return statuses.getEntriesStartingWith(STATUS_PREFIX).extractSecondList();
		}

		/** Returns the commits of the partition with their short status, oldest first. */
		public PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> getCommitsForPartition(String partition)
				throws StorageException {
			String prefix = PARTITION_PREFIX + partition + "#";
			PairList<String, ExternalAnalysisShortStatusInfo> entries = partitionStatuses.getEntriesStartingWith(prefix);
			Map<CommitDescriptor, ExternalAnalysisShortStatusInfo> sorted = new TreeMap<>();
			for (int i = 0; i < entries.size(); i++) {
				// Strips "partition#", the partition and "#", leaving the commit.
				String commit = entries.getFirst(i).substring(prefix.length());
				// Keys of a partition whose name continues this one after a "#" also match the
				// prefix. Their rest still holds a "#" and is skipped. For example, for partition
				// "a", the key "partition#a#b#c" belongs to partition "a#b".
				if (!commit.contains("#")) {
					sorted.put(CommitDescriptor.fromServiceCallFormat(commit), entries.getSecond(i));
				}
			}
			PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> commits = new PairList<>();
			sorted.forEach(commits::add);
			return commits;
		}

		/** Returns the partitions with their number of upload commits and newest upload, by name. */
		public List<ExternalAnalysisPartitionInfo> getPartitionInfos() throws StorageException {
			Map<String, List<CommitDescriptor>> commitsByPartition = new HashMap<>();
			for (String key : partitionStatuses.getKeysStartingWith(PARTITION_PREFIX)) {
				// Splitting at the last '#' lets partition names contain '#', while commits may
				// not. For example, "partition#a#b#c" counts commit "c" for partition "a#b".
				int separator = key.lastIndexOf('#');
				commitsByPartition.computeIfAbsent(key.substring(PARTITION_PREFIX.length(), separator),
						partition -> new ArrayList<>())
						.add(CommitDescriptor.fromServiceCallFormat(key.substring(separator + 1)));
			}
			// The HashMap has no order, so the result is sorted by partition name here. Every list
			// holds at least one commit, so the orElse(0) fallback is never reached.
			return commitsByPartition.entrySet().stream().sorted(Map.Entry.comparingByKey())
					.map(entry -> new ExternalAnalysisPartitionInfo(entry.getKey(), entry.getValue().size(),
							entry.getValue().stream().mapToLong(CommitDescriptor::getTimestamp).max().orElse(0)))
					.toList();
		}

		/** Returns, per partition, the statuses of those commits of the history that uploaded to it. */
		public ListMap<String, ExternalAnalysisCommitStatus> getExternalAnalysisUploadsPerPartition(
				List<String> partitions, List<ParentedCommitDescriptor> commitHistory) throws StorageException {
			ListMap<String, ExternalAnalysisCommitStatus> uploads = new ListMap<>();
			// One read per partition and history commit: 3 partitions over 1000 commits make 3000
			// reads. Each partition's statuses keep history order, and partitions with no upload
			// get no entry.
			for (String partition : partitions) {
				for (ParentedCommitDescriptor commit : commitHistory) {
					ExternalAnalysisShortStatusInfo status = partitionStatuses.getValue(
							PARTITION_PREFIX + partition + "#" + commit.getCommit().toServiceCallFormat());
					if (status != null) {
						uploads.add(partition, new ExternalAnalysisCommitStatus(commit.getCommit(), status));
					}
				}
			}
			return uploads;
		}
	}
}
