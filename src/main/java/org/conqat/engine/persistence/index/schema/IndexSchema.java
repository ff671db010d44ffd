package org.conqat.engine.persistence.index.schema;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.IStorageIndex;
import org.conqat.engine.persistence.index.Index;

/** The immutable list of indexes (by store name) a storage system contains. */
public final class IndexSchema {

	/** The empty schema. */
	public static final IndexSchema EMPTY = new IndexSchema(Map.of());

	/** The entries by store name. */
	private final Map<String, Entry> entries;

	private IndexSchema(Map<String, Entry> entries) {
		this.entries = Collections.unmodifiableMap(entries);
	}

	/** Returns the entry for the store name or {@code null}. */
	public Entry getEntry(String storeName) {
		return entries.get(storeName);
	}

	/** Returns the names of the stores of the schema's indexes. */
	public Set<String> getStoreNames() {
		return entries.keySet();
	}

	/** Returns a builder starting with the entries of this schema. */
	public Builder toBuilder() {
		return new Builder(entries);
	}

	/** An index of the schema, stored under the store name. */
	public record Entry(String storeName) {
	}

	/** Builds a new schema. */
	public static final class Builder {

		/** The entries of the schema built. */
		private final Map<String, Entry> entries;

		private Builder(Map<String, Entry> entries) {
			this.entries = new LinkedHashMap<>(entries);
		}

		/** Adds or replaces the entry of the project index under the name of its {@link Index} annotation. */
		public Builder updateProjectEntry(Class<? extends IProjectIndex> indexClass) {
			return updateEntry(IStorageIndex.getIndexAnnotation(indexClass).name());
		}

		/** Adds or replaces the entry for the index stored under the store name. */
		Builder updateEntry(String storeName) {
			entries.put(storeName, new Entry(storeName));
			return this;
		}

		/** Returns the new schema. */
		public IndexSchema build() {
			return new IndexSchema(entries);
		}
	}
}
