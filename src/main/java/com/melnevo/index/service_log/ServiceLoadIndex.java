package com.melnevo.index.service_log;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The load of the REST services over time: the number of service calls per period (about a minute), by the time the
 * period was recorded. Keys are zero-padded timestamps, so they are in time order.
 */
@Index(name = ServiceLoadIndex.NAME, valueClasses = Integer.class)
public class ServiceLoadIndex implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "service-load";

	private final ValueIndex<Integer> serviceCalls;

	/** Constructor. */
	public ServiceLoadIndex(IStore store) {
		serviceCalls = ValueIndex.forSerializable(store);
	}

	/** Records the number of service calls of the period that ended at the timestamp. */
	public void updateServiceCalls(long timestamp, int calls) throws StorageException {
		// Padding to 19 digits, the width of Long.MAX_VALUE, makes string order match numeric
		// order for non-negative timestamps, e.g. 1700000000000 becomes 0000001700000000000. A
		// second call with the same timestamp replaces the earlier count.
		serviceCalls.setValue(String.format("%019d", timestamp), calls);
	}
}
