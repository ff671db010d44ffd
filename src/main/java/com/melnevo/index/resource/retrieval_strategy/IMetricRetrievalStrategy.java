package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;

import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.uniformpath.UniformPath;

/** Reads the metric values of the elements of one kind of uniform path. */
public interface IMetricRetrievalStrategy {

	/** Returns the metric values of the path at the history point, {@code null} if it has none. */
	MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyOption)
			throws StorageException;

	/** Returns the schema of the metric values at the history point. */
	MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyOption) throws StorageException;
}
