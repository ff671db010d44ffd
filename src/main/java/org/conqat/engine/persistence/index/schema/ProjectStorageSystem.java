package org.conqat.engine.persistence.index.schema;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.branched.IBranchingLayer;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/**
 * The storage system of one project. Its stores are historised: an index opened with a {@link HistoryAccessOption}
 * sees the state of a branch at a point in time, one opened with {@code null} the non-historised store. Every index
 * opened is recorded in the project's {@link IndexSchema}.
 */
public class ProjectStorageSystem extends StorageSystemBase {

	/** The schema, shared with all views on this storage system. */
	private final AtomicReference<IndexSchema> schema;

	/** Constructor for an empty storage system. */
	public ProjectStorageSystem() {
		super();
		schema = new AtomicReference<>(IndexSchema.EMPTY);
	}

	/** Constructor for a view on the stores of another project storage system with the given decorators. */
	public ProjectStorageSystem(ProjectStorageSystem other, List<IStoreDecorator> decorators) {
		super(other, decorators);
		// Views share the reference itself, so a schema entry added or saved through any view is
		// seen by all of them.
		schema = other.schema;
	}

	/** Opens the project index of the class over the store named by its {@code @Index} annotation. */
	public <T> T openProjectIndex(Class<T> indexClass, HistoryAccessOption option) throws StorageException {
		return openProjectIndex(indexClass, getIndexName(indexClass), option);
	}

	/** Opens the project index of the class over the named store. */
	public <T> T openProjectIndex(Class<T> indexClass, String storeName, HistoryAccessOption option)
			throws StorageException {
		// This read without locking skips the rebuild for names already known.
		if (getSchema().getEntry(storeName) == null) {
			// updateAndGet may run the function again under contention, so it checks again and
			// keeps the current schema if another thread added the name meanwhile.
			schema.updateAndGet(current -> current.getEntry(storeName) != null ? current
					: current.toBuilder().updateEntry(storeName).build());
		}
		return openIndex(indexClass, storeName, option);
	}

	/** Opens the raw named store through the history access option ({@code null}: non-historised). */
	public IStore openStore(String storeName, HistoryAccessOption option) {
		// Raw stores are not recorded in the schema, so hasIndex stays false for a name opened
		// only here.
		return openDecoratedStore(storeName, option);
	}

	/** Returns whether the schema contains the index of the class (under the name of its annotation). */
	public boolean hasIndex(Class<?> indexClass) {
		return hasIndex(getIndexName(indexClass));
	}

	/** Returns whether the schema contains an index stored under the name. */
	public boolean hasIndex(String storeName) {
		return getSchema().getEntry(storeName) != null;
	}

	/** Opens the commits of the store of the index class. */
	public IBranchingLayer openBranchingLayer(Class<?> indexClass) {
		return openBranchingLayer(getIndexName(indexClass));
	}

	/** Opens the commits of the named store. */
	public IBranchingLayer openBranchingLayer(String storeName) {
		// The branching layer is the undecorated store, and opening it adds no schema entry.
		return getOrCreateStore(storeName);
	}

	/** Returns the schema of the project. */
	public IndexSchema getSchema() {
		return schema.get();
	}

	/** Replaces the schema of the project. */
	public void saveSchema(IndexSchema newSchema) {
		// Every view sees the new schema at once, since the reference is shared; the schema is
		// taken as given, without checks.
		schema.set(newSchema);
	}

	/**
	 * Returns the project's store of string abbreviations (not historised): each abbreviation maps to the string it
	 * stands for.
	 */
	public IStore getAbbreviator() {
		// A null option: the abbreviations are the same for every branch and point in time.
		return openStore("string-abbreviations", null);
	}
}
