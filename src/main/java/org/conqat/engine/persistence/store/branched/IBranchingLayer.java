package org.conqat.engine.persistence.store.branched;

import java.util.List;

import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/** Access to the commits (branch and timestamp of each write) of a historised store. */
public interface IBranchingLayer {

	/** Returns the commits of all branches, ordered by branch and timestamp. */
	List<IBranchCommitInfo> getCommitInfos() throws StorageException;

	/** Returns the commits of the branch, oldest first. */
	List<IBranchCommitInfo> getCommitInfosForBranch(String branchName) throws StorageException;

	/** Returns the newest commit of the branch at or before the timestamp, or {@code null} if there is none. */
	IBranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp) throws StorageException;

	/** Returns whether the branch has a commit at exactly the timestamp. */
	boolean commitExists(String branchName, long timestamp) throws StorageException;

	/** Discards what was written on the branch after the timestamp. */
	void rollBack(String branchName, long keptTimestamp);

	/** Opens the store as seen through the history access option ({@code null}: the non-historised store). */
	IStore openStore(HistoryAccessOption option) throws StorageException;
}
