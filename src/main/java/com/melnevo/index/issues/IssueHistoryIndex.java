package com.melnevo.index.issues;

import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.List;

import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The issues of a project's issue trackers, by internal issue id ({@link MelnevoIssueId}), as the queries over issues
 * read them: the entries of the {@link IssueIndex}.
 */
@Index(name = IssueIndex.NAME, valueClasses = IssueIndex.StoredIssue.class)
public class IssueHistoryIndex extends IssueIndex {

	/** Constructor. */
	public IssueHistoryIndex(IStore store) {
		// The annotation names the same store as IssueIndex, so both read the same entries.
		super(store);
	}

	/** Returns the internal ids of all issues. */
	public List<String> getAllIssueIds() throws StorageException {
		// The ids follow the order of getAllIssues; every issue is loaded to get them.
		return getAllIssues().stream().map(MelnevoIssue::getId).map(MelnevoIssueId::getInternalId).toList();
	}
}
