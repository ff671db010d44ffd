package com.melnevo.core.option;

import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Base class of the indexes that store {@link IOption}s under keys of the form
 * {@code <scope>:<option name>[:<selector>]}; the selector tells the entries of a multi-option apart.
 */
public abstract class OptionIndexBase {

	private final ValueIndex<IOption> options;

	/** Constructor. */
	protected OptionIndexBase(IStore store) {
		// Options are stored Java-serialized, so every option class has to stay serializable.
		options = ValueIndex.forSerializable(store);
	}

	/** Stores the option under the key; {@code null} removes the option. */
	public void setOption(String key, @Nullable IOption option) throws StorageException {
		options.setValue(key, option);
	}

	/** Returns the option stored under the key, or {@code null}. */
	public @Nullable IOption getOption(String key) throws StorageException {
		return options.getValue(key);
	}

	/** Returns the options whose keys start with the prefix, in key order. */
	public PairList<String, IOption> getOptionsStartingWith(String prefix) throws StorageException {
		// Callers pass a prefix ending in the separator, such as "server:", so that keys of a
		// scope like "serverX" are not matched.
		return options.getEntriesStartingWith(prefix);
	}
}
