package com.melnevo.index.tracking.index;

import java.util.Collection;
import java.util.List;

import com.melnevo.index.report.ByteArrayBloomFilter;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.string.StringUtils;

/**
 * The ids (hex strings) of all findings ever tracked in a project, on any branch. It is opened without history, as
 * the ids do not depend on a commit.
 */
@Index(name = BranchAgnosticFindingIdIndex.NAME)
public class BranchAgnosticFindingIdIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "branch-agnostic-finding-ids";

	/** The ids as keys (the values are unused). */
	private final ValueIndex<Boolean> delegate;

	/** Constructor. */
	public BranchAgnosticFindingIdIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Records the finding ids. */
	public void addFindingIds(Collection<String> findingIds) throws StorageException {
		for (String findingId : findingIds) {
			// The value is a placeholder; recording an id again overwrites the same key, so
			// duplicates are harmless.
			delegate.setValue(findingId, Boolean.TRUE);
		}
	}

	/**
	 * Returns a Bloom filter over the decoded bytes of all recorded ids, or {@code null} if no id is recorded yet.
	 */
	public ByteArrayBloomFilter buildBloomFilter() throws StorageException {
		List<String> findingIds = delegate.getAllKeys();
		if (findingIds.isEmpty()) {
			// No filter sized for zero ids is built; callers must handle null.
			return null;
		}
		// Sized by the number of recorded ids.
		ByteArrayBloomFilter filter = new ByteArrayBloomFilter(findingIds.size());
		for (String findingId : findingIds) {
			// The filter holds the decoded bytes, not the hex text, so lookups must decode the
			// same way. Keys must be hex strings.
			filter.put(StringUtils.decodeFromHex(findingId));
		}
		return filter;
	}
}
