package com.melnevo.core.analysis;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/** The keys (e.g. uniform paths or upload keys) that one analysis step adds or changes and those it deletes. */
public class KeyDelta {

	/** The added or changed keys. */
	private final Set<String> addedOrChangedKeys;

	/** The deleted keys. */
	private final Set<String> deletedKeys;

	/** Constructor. */
	public KeyDelta(Collection<String> addedOrChangedKeys, Collection<String> deletedKeys) {
		// Tree sets sort the keys and drop duplicates, and later changes to the caller's
		// collections do not reach this delta; a null key fails here.
		this.addedOrChangedKeys = new TreeSet<>(addedOrChangedKeys);
		this.deletedKeys = new TreeSet<>(deletedKeys);
	}

	/** Constructor for reading the delta from its JSON form. */
	private KeyDelta() {
		this(Set.of(), Set.of());
	}

	/** Returns the added or changed keys, sorted. */
	public Set<String> getAddedOrChangedKeysAsStrings() {
		return addedOrChangedKeys;
	}

	/** Returns the deleted keys, sorted. */
	public Set<String> getDeletedKeysAsStrings() {
		return deletedKeys;
	}

	/** Returns whether no key is added, changed or deleted. */
	public boolean isEmpty() {
		return addedOrChangedKeys.isEmpty() && deletedKeys.isEmpty();
	}
}
