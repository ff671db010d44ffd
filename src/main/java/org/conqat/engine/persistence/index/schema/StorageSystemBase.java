package org.conqat.engine.persistence.index.schema;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.index.IStorageIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.engine.persistence.store.hist.HistorizedStore;

/**
 * Base class of storage systems: named in-memory stores, created on first use, over which index classes (annotated
 * with {@link Index}, with a public constructor taking an {@link IStore}) are constructed. Copies made with
 * {@link #StorageSystemBase(StorageSystemBase, List)} share the stores and wrap them in further decorators.
 */
public abstract class StorageSystemBase {

	/** The stores by name. */
	private final Map<String, HistorizedStore> stores;

	/** The decorators applied to every store handed out, innermost first. */
	private final List<IStoreDecorator> decorators;

	/** The commit each forked branch was forked from, by branch; shared by the historised stores. */
	private final Map<String, CommitDescriptor> branchOrigins;

	/** Constructor for an empty storage system. */
	protected StorageSystemBase() {
		stores = new ConcurrentHashMap<>();
		decorators = List.of();
		branchOrigins = new ConcurrentHashMap<>();
	}

	/** Constructor for a view on the stores of another storage system with the given decorators. */
	protected StorageSystemBase(StorageSystemBase other, List<IStoreDecorator> decorators) {
		// Views share the stores and branch origins, so a store created through a view exists for
		// the original too; only the decorators differ.
		stores = other.stores;
		// A copy, so later changes to the caller's list have no effect; List.copyOf rejects null
		// elements.
		this.decorators = List.copyOf(decorators);
		branchOrigins = other.branchOrigins;
	}

	/**
	 * Records that the branch was forked from the commit of another branch, unless it already has an origin: its
	 * historised stores then show what the other branch holds there for the keys the branch has not written.
	 */
	public void setBranchOrigin(String branchName, CommitDescriptor origin) {
		// A branch is never its own origin, which keeps origin lookups from recursing on one
		// branch. The first origin recorded for a branch wins; later calls are ignored.
		if (!origin.getBranchName().equals(branchName)) {
			branchOrigins.putIfAbsent(branchName, origin);
		}
	}

	/** Returns the store with the name, creating it if needed. */
	protected HistorizedStore getOrCreateStore(String storeName) {
		// A new store gets the shared origins map, so origins recorded later apply to it as well.
		return stores.computeIfAbsent(storeName, name -> new HistorizedStore(branchOrigins));
	}

	/** Discards what the historised stores hold of each kept commit's branch after that commit. */
	public void rollBack(Collection<CommitDescriptor> keptCommits) {
		// Each kept commit rolls back only its own branch in each store; branches not listed and
		// the non-historised content stay untouched.
		for (HistorizedStore store : stores.values()) {
			for (CommitDescriptor keptCommit : keptCommits) {
				store.rollBack(keptCommit.getBranchName(), keptCommit.getTimestamp());
			}
		}
	}

	/** Returns the names of the stores created so far. */
	public Set<String> getStoreNames() {
		// A live view: names of stores created later show up in it.
		return Collections.unmodifiableSet(stores.keySet());
	}

	/** Opens the named store through the history access option ({@code null}: non-historised) with decorators. */
	protected IStore openDecoratedStore(String storeName, HistoryAccessOption option) {
		IStore store = getOrCreateStore(storeName).openStore(option);
		// Decorators wrap in list order, so the last one is outermost. For [a, b] the result is
		// b(a(store)).
		for (IStoreDecorator decorator : decorators) {
			store = decorator.decorate(storeName, store);
		}
		return store;
	}

	/** Constructs the index class over the named store as seen through the history access option. */
	protected <T> T openIndex(Class<T> indexClass, String storeName, HistoryAccessOption option)
			throws StorageException {
		IStore store = openDecoratedStore(storeName, option);
		try {
			return indexClass.getConstructor(IStore.class).newInstance(store);
		} catch (InvocationTargetException e) {
			// A storage failure thrown by the constructor keeps its type, e.g.
			// SchemaNotFoundException, so callers can still tell it apart.
			if (e.getCause() instanceof StorageException storageException) {
				throw storageException;
			}
			throw new StorageException("Could not open index " + indexClass.getName(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new StorageException("Index class " + indexClass.getName() + " has no public constructor taking an IStore",
					e);
		}
	}

	/** Returns the name of the index class, i.e. the default name of its store. */
	protected static String getIndexName(Class<?> indexClass) {
		return IStorageIndex.getIndexAnnotation(indexClass).name();
	}
}
