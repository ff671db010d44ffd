package com.melnevo.index.reviews;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.uniformpath.UniformPath;

/** The review status of each reviewed file by uniform path; historised, each status written at its upload's time. */
@Index(name = ElementReviewStatusIndex.NAME, valueClasses = ElementReviewStatus.class)
public class ElementReviewStatusIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "element-review-status";

	/**
	 * Keyed by the uniform path as a string. Reads convert a UniformPath with toString while
	 * writes take a string, so writers must pass that same form or the status is not found.
	 */
	private final ValueIndex<ElementReviewStatus> statuses;

	/** Constructor. */
	public ElementReviewStatusIndex(IStore store) {
		statuses = ValueIndex.forSerializable(store);
	}

	/** Returns the review status of the file, {@code null} if it has none. */
	public ElementReviewStatus getReviewStatus(UniformPath uniformPath) throws StorageException {
		return statuses.getValue(uniformPath.toString());
	}

	/** Sets the review status of the file. */
	public void setReviewStatus(String uniformPath, ElementReviewStatus status) throws StorageException {
		statuses.setValue(uniformPath, status);
	}
}
