package com.melnevo.core.metrics.schema;

import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/** Reads the metric schema of a project that holds at a point of its history. */
public class MetricSchemaRetrieverFactory {

	/** The storage of the project. */
	private final ProjectStorageSystem storageSystem;

	/** Constructor. */
	public MetricSchemaRetrieverFactory(ProjectStorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	/** Returns the schema that holds at the read timestamp of the history option. */
	public MetricDirectorySchema getSchema(HistoryAccessOption historyOption) throws StorageException {
		// Without a read timestamp the maximum is used, which selects the newest stored schema.
		return storageSystem.openProjectIndex(MetricSchemaIndex.class, null)
				.getPublicSchema(historyOption.getTimestampOrMax());
	}
}
