package org.conqat.engine.persistence.index;

import java.util.Optional;

import org.conqat.engine.persistence.store.StorageException;

/** An index that records when its content last changed (e.g. to derive HTTP ETags from it). */
public interface IChangeTrackingIndex {

	/** Returns the timestamp of the last change, or empty if the index never changed. */
	Optional<Long> getLastChangeTimestamp() throws StorageException;
}
