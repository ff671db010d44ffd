package com.melnevo.index.reviews;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The uploaded review statuses not yet applied: each {@link ElementReviewCommit} is written at its own commit, so the
 * commits of this historised index's branching layer are the uploads. The {@link ElementReviewChangeRetriever}
 * applies them to the {@link ElementReviewStatusIndex}.
 */
@Index(name = ElementReviewUploadIndex.NAME, valueClasses = ElementReviewCommit.class)
public class ElementReviewUploadIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "element-review-uploads";

	/** The single key the commit info is stored under. */
	private static final String COMMIT_INFO_KEY = "commit-info";

	/**
	 * Holds a single value under one fixed key. Uploads are told apart only by the commits of the
	 * history layer, so each upload must be written at its own timestamp to be kept.
	 */
	private final ValueIndex<ElementReviewCommit> delegate;

	/** Constructor. */
	public ElementReviewUploadIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the newest commit info visible through the history option the index was opened with, or null. */
	public ElementReviewCommit getCommitInfo() throws StorageException {
		return delegate.getValue(COMMIT_INFO_KEY);
	}

	/** Writes the commit info at the write timestamp of the history option the index was opened with. */
	public void setCommitInfo(ElementReviewCommit commitInfo) throws StorageException {
		// Every upload shares the same key, so a second write at the same write timestamp replaces
		// the first instead of adding an upload.
		delegate.setValue(COMMIT_INFO_KEY, commitInfo);
	}
}
