package com.melnevo.index.external.properties;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The {@link ExternalProperties} of a project's findings and violations, keyed by their id. Opened without history. */
@Index(name = ExternalPropertiesIndex.NAME)
public class ExternalPropertiesIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "external-properties";

	/** The properties by id. */
	private final ValueIndex<ExternalProperties> delegate;

	/** Constructor. */
	public ExternalPropertiesIndex(IStore store) {
		// Values are stored per finding or violation id.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the due dates of those of the ids that have one. */
	public Map<String, Long> getDueDates(Collection<String> ids) throws StorageException {
		// Ids without properties or without a due date are absent from the map. Duplicate ids
		// collapse into one entry.
		Map<String, Long> dueDates = new HashMap<>();
		for (String id : ids) {
			ExternalProperties properties = delegate.getValue(id);
			if (properties != null && properties.dueDate() != null) {
				dueDates.put(id, properties.dueDate());
			}
		}
		return dueDates;
	}

	/** Returns the generic properties of those of the ids that have some. */
	public Map<String, Map<String, String>> getGenericProperties(Collection<String> ids) throws StorageException {
		// Ids without properties or without generic properties are absent. A stored map is
		// returned as is, not copied.
		Map<String, Map<String, String>> genericProperties = new HashMap<>();
		for (String id : ids) {
			ExternalProperties properties = delegate.getValue(id);
			if (properties != null && properties.genericProperties() != null) {
				genericProperties.put(id, properties.genericProperties());
			}
		}
		return genericProperties;
	}

	/** Returns the properties of each of the ids, empty ones for the ids without. */
	public Map<String, ExternalProperties> getViolationProperties(Collection<String> ids) throws StorageException {
		Map<String, ExternalProperties> properties = new HashMap<>();
		for (String id : ids) {
			ExternalProperties value = delegate.getValue(id);
			// Unlike the other getters, every id gets an entry, with both fields null when nothing
			// is stored.
			if (value == null) {
				value = new ExternalProperties(null, null);
			}
			properties.put(id, value);
		}
		return properties;
	}
}
