package com.melnevo.core.metrics.schema;

import java.util.List;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The metric schemas of the project, each by the timestamp from which it holds (as 19-digit key, so that keys sort by
 * time).
 */
@Index(name = MetricSchemaIndex.NAME, valueClasses = MetricDirectorySchema.class)
public class MetricSchemaIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "metric-schema";

	/** The schemas by timestamp key. */
	private final ValueIndex<MetricDirectorySchema> schemas;

	/** Constructor. */
	public MetricSchemaIndex(IStore store) {
		schemas = ValueIndex.forSerializable(store);
	}

	/** Returns the schema that holds at the timestamp; an empty one if none does. */
	public MetricDirectorySchema getPublicSchema(long timestamp) throws StorageException {
		String newest = null;
		for (String key : schemas.getAllKeys()) {
			// Picks the latest key not after the timestamp. Comparing keys as strings matches
			// numeric order only because all keys have 19 digits, e.g. "0000000000000001000" <
			// "0000000000000002000".
			if (Long.parseLong(key) <= timestamp && (newest == null || key.compareTo(newest) > 0)) {
				newest = key;
			}
		}
		if (newest == null) {
			// Before the first schema there are no metrics, so every position lookup yields -1.
			return new MetricDirectorySchema(List.of());
		}
		return schemas.getValue(newest);
	}
}
