package com.melnevo.index.issues;

import com.melnevo.wia.MelnevoIssueId;

import java.util.List;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The issues of a project's issue trackers, by internal issue id ({@link MelnevoIssueId}). No connector of this build
 * reads an issue tracker, so it holds no issues.
 */
@Index(name = IssueHistoryIndex.NAME)
public class IssueHistoryIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "issue-history";

	/** The issues' titles by internal id. */
	private final ValueIndex<String> delegate;

	/** Constructor. */
	public IssueHistoryIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the internal ids of all issues. */
	public List<String> getAllIssueIds() throws StorageException {
		return delegate.getAllKeys();
	}
}
