package com.melnevo.core.metrics.directory;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The metric values of the project's files and directories by uniform path. */
@Index(name = MetricDirectoryIndex.NAME, valueClasses = MetricDirectoryEntry.class)
public class MetricDirectoryIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "metric-directory";

	/** The entries by uniform path. */
	private final ValueIndex<MetricDirectoryEntry> entries;

	/** Constructor. */
	public MetricDirectoryIndex(IStore store) {
		// Entries are stored in serialized form, so changes to MetricDirectoryEntry must keep
		// stored entries readable.
		entries = ValueIndex.forSerializable(store);
	}

	/** Returns the metric values of the path, {@code null} if it has none. */
	public MetricDirectoryEntry getMetricDirectoryEntry(String uniformPath) throws StorageException {
		// The values are positional. Read them through the MetricDirectorySchema that holds at the
		// same time to know which metric each value belongs to.
		return entries.getValue(uniformPath);
	}
}
