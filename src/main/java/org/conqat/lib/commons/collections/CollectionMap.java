package org.conqat.lib.commons.collections;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from keys to collections of values. A key is present exactly while it has a collection, which is created on
 * the first value added for it. Keys keep their insertion order.
 */
public abstract class CollectionMap<K, V, C extends Collection<V>> implements Serializable, Iterable<Map.Entry<K, C>> {

	/**
	 * Changing this makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The collections by key. */
	private final Map<K, C> map = new LinkedHashMap<>();

	/** Returns a new empty collection for a key. */
	protected abstract C createCollection();

	/** Adds the value to the collection of the key; returns whether that collection changed. */
	public boolean add(K key, V value) {
		// The key's collection is created even if add then rejects the value, so the key is
		// present afterwards.
		return getOrCreateCollection(key).add(value);
	}

	/** Adds the values to the collection of the key, creating it even for no values. */
	public void addAll(K key, Collection<? extends V> values) {
		// An empty values collection still creates the key, so containsCollection returns true
		// afterwards.
		getOrCreateCollection(key).addAll(values);
	}

	/** Adds all values of the other map under their keys. */
	public void addAll(CollectionMap<? extends K, ? extends V, ?> other) {
		// Keys of the other map with empty collections are created here too.
		other.map.forEach(this::addAll);
	}

	/** Returns whether the key has a collection. */
	public boolean containsCollection(K key) {
		return map.containsKey(key);
	}

	/** Returns whether the collection of the key holds the value. */
	public boolean contains(K key, V value) {
		C collection = map.get(key);
		// An absent key gives false and creates no collection.
		return collection != null && collection.contains(value);
	}

	/** Returns the (modifiable, backing) collection of the key, or {@code null} if it has none. */
	public C getCollection(K key) {
		// Changes to the returned collection go straight into this map. Emptying it leaves the key
		// present.
		return map.get(key);
	}

	/** Returns the collection of the key, or a new empty (unstored) collection if it has none. */
	public C getCollectionOrEmpty(K key) {
		// A new collection is created on every call, even when the key has one. Adding to a
		// returned default never changes this map.
		return getCollectionOrElse(key, createCollection());
	}

	/** Returns the collection of the key, or the given default if it has none. */
	public C getCollectionOrElse(K key, C defaultCollection) {
		C collection = map.get(key);
		if (collection == null) {
			return defaultCollection;
		}
		return collection;
	}

	/** Returns the entries from keys to their (modifiable, backing) collections (a live view). */
	public Set<Map.Entry<K, C>> entrySet() {
		return map.entrySet();
	}

	/** Iterates over the entries of keys and their collections. */
	@Override
	public Iterator<Map.Entry<K, C>> iterator() {
		// Removing through the iterator removes the key and its collection.
		return map.entrySet().iterator();
	}

	/** Returns the keys (a live view). */
	public Set<K> getKeys() {
		return map.keySet();
	}

	/** Returns a new list of all values of all keys, in key order. */
	public List<V> getValues() {
		List<V> result = new ArrayList<>();
		// Values appear in key order, then collection order. A value stored under several keys
		// appears once per key.
		map.values().forEach(result::addAll);
		return result;
	}

	/** Returns a new map from each key to a new list of its values. */
	public Map<K, List<V>> toMapOfLists() {
		Map<K, List<V>> result = new LinkedHashMap<>();
		map.forEach((key, collection) -> result.put(key, new ArrayList<>(collection)));
		return result;
	}

	/** Returns a new map from each key to a new array of its values, of the given component type. */
	public Map<K, V[]> collectionsToArrays(Class<V> type) {
		Map<K, V[]> result = new LinkedHashMap<>();
		map.forEach((key, collection) -> {
			@SuppressWarnings("unchecked")
			V[] array = (V[]) Array.newInstance(type, collection.size());
			result.put(key, collection.toArray(array));
		});
		return result;
	}

	/** Removes all keys. */
	public void clear() {
		map.clear();
	}

	/** Returns the number of keys. */
	public int size() {
		// Counts keys, not values. A key with an empty collection counts as one.
		return map.size();
	}

	/** Returns whether there is no key. */
	public boolean isEmpty() {
		return map.isEmpty();
	}

	/** Returns the collection of the key, creating and storing it if absent. */
	private C getOrCreateCollection(K key) {
		// A new collection is stored only for an absent key. Later calls return that same
		// instance.
		return map.computeIfAbsent(key, k -> createCollection());
	}

	@Override
	public boolean equals(Object other) {
		// The classes must match, so two subclasses with equal contents are not equal. hashCode
		// uses only the map, which stays consistent with this.
		return other instanceof CollectionMap<?, ?, ?> collectionMap && getClass() == other.getClass()
				&& map.equals(collectionMap.map);
	}

	@Override
	public int hashCode() {
		return map.hashCode();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
