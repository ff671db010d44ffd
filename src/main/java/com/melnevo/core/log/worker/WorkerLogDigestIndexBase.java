package com.melnevo.core.log.worker;

import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.ListMap;

/**
 * Base class of the indexes of repeated worker log messages: by the digest of a message (see
 * {@link ShortWorkerLog}), the times it was logged, in ascending order.
 */
public abstract class WorkerLogDigestIndexBase {

	private final ValueIndex<ArrayList<Long>> occurrences;

	/** Constructor. */
	protected WorkerLogDigestIndexBase(IStore store) {
		// Keyed by the text that ShortWorkerLog.getDigest() returns.
		occurrences = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns, for each of the entries whose message was logged more than once, the entry's timestamp mapped to the
	 * times of all repetitions (ascending, including the entry's own).
	 */
	public ListMap<Long, Long> getOccurrences(List<ShortWorkerLog> logs) throws StorageException {
		ListMap<Long, Long> result = new ListMap<>();
		for (ShortWorkerLog log : logs) {
			List<Long> timestamps = occurrences.getValue(log.getDigest());
			// A digest with no timestamps or only one is not a repetition, so it is left out of
			// the result.
			if (timestamps != null && timestamps.size() > 1) {
				result.addAll(log.getTimestamp(), timestamps);
			}
		}
		return result;
	}
}
