package com.melnevo.index.merge_request;

import java.util.Optional;

import com.melnevo.index.repository.MergeBaseInfo;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Precomputed merge-base infos of a project (non-historised), by the key handed out to the client that requested
 * them; entries may expire.
 */
@Index(name = MergeBaseCacheIndex.NAME, valueClasses = MergeBaseInfo.class)
public class MergeBaseCacheIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "merge-base-cache";

	/**
	 * One value per key; keys are used exactly as given, with no change of case.
	 */
	private final ValueIndex<MergeBaseInfo> delegate;

	/** Constructor. */
	public MergeBaseCacheIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the info cached under the key, if present. */
	public Optional<MergeBaseInfo> getValue(String key) throws StorageException {
		// A key that was never stored, or is no longer present, gives empty rather than null.
		return Optional.ofNullable(delegate.getValue(key));
	}
}
