package com.melnevo.index.merge_request.voting;

import java.util.Comparator;
import java.util.Optional;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.index.schema.EStorageOption;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The votes posted on merge requests and the analysed commits voted on without merge request, by the commit (key
 * {@code <branch>@<timestamp>}).
 */
@Index(name = VotingRecordIndex.NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = VotingRecord.class)
public class VotingRecordIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "voting-records";

	/**
	 * Keys are "<branch>@<timestamp>" and values are serialized VotingRecords.
	 */
	private final ValueIndex<VotingRecord> delegate;

	/** Constructor. */
	public VotingRecordIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the record of the vote on the commit, if any. */
	public Optional<VotingRecord> getVotingRecord(CommitDescriptor commit) throws StorageException {
		// For example, branch "main" and timestamp 42 give the key "main@42". There is no record
		// without a stored vote or non-vote.
		return Optional.ofNullable(delegate.getValue(commit.getBranchName() + "@" + commit.getTimestamp()));
	}

	/** Stores the record, replacing one of the same commit. */
	public void storeVotingRecord(VotingRecord record) throws StorageException {
		// The key is built exactly as in getVotingRecord, so a later record of the same commit
		// overwrites the earlier one.
		delegate.setValue(record.commit().getBranchName() + "@" + record.commit().getTimestamp(), record);
	}

	/** Returns the record of the newest commit of the branch voted on, {@code null} if none. */
	public VotingRecord getNewestRecordForBranch(String branch) throws StorageException {
		// The prefix "feature@" also matches keys of a branch named "feature@x" (e.g.
		// "feature@x@5"), so the filter keeps only exact branch matches. The largest timestamp
		// wins, and no match gives null.
		return delegate.getEntriesStartingWith(branch + "@").getSecondList().stream()
				.filter(record -> record.commit().getBranchName().equals(branch))
				.max(Comparator.comparingLong(record -> record.commit().getTimestamp())).orElse(null);
	}
}
