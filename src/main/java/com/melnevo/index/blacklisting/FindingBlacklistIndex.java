package com.melnevo.index.blacklisting;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

/**
 * The flagged findings of a project by finding id. The index is historised: opened at a commit, it holds the
 * flaggings in effect at that commit. It is written only by the {@link FindingBlacklistChangeRetriever}.
 */
@Index(name = FindingBlacklistIndex.NAME, valueClasses = FindingBlacklistInfo.class)
public class FindingBlacklistIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "finding-blacklist";

	private final ValueIndex<FindingBlacklistInfo> delegate;

	/** Constructor. */
	public FindingBlacklistIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns all flaggings by finding id, in id order. */
	public Map<String, FindingBlacklistInfo> getAllBlacklistInfos() throws StorageException {
		// Entries are copied into a LinkedHashMap, which keeps the order the delegate returns them
		// in.
		PairList<String, FindingBlacklistInfo> entries = delegate.getEntriesStartingWith("");
		Map<String, FindingBlacklistInfo> result = new LinkedHashMap<>();
		for (int i = 0; i < entries.size(); i++) {
			result.put(entries.getFirst(i), entries.getSecond(i));
		}
		return result;
	}

	/** Returns the flagging of the finding, or {@code null} if it is not flagged. */
	public FindingBlacklistInfo getBlacklistInfo(String findingId) throws StorageException {
		// The result depends on the history option the index was opened with, so the same id can
		// be flagged at one commit and not at another.
		return delegate.getValue(findingId);
	}

	/** Returns the flaggings of the findings in the same order, {@code null} for a finding that is not flagged. */
	public List<FindingBlacklistInfo> getBlacklistInfos(List<String> findingIds) throws StorageException {
		// The result has one entry per requested id, in the same order, so callers can match it by
		// position.
		return delegate.getValues(findingIds);
	}

	/** Stores the flagging under its finding id. */
	public void setBlacklistInfo(FindingBlacklistInfo info) throws StorageException {
		// The flagging is keyed by its own finding id, which must be set. Any earlier flagging of
		// the same finding is replaced.
		delegate.setValue(info.getFindingId(), info);
	}

	/** Removes the flagging of the finding. */
	public void removeBlacklistInfo(String findingId) throws StorageException {
		// The removal is recorded at the write point of the history option, so earlier commits
		// still show the flagging.
		delegate.removeValue(findingId);
	}
}
