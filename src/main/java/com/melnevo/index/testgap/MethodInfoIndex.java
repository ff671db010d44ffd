package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.region.OffsetBasedRegion;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * The methods of the analysed files ({@link MethodInfo}) by uniform path, written by the analysis from the shallow
 * parsers' method entities. The index is historised: opened at a commit, it holds the methods as they are at that
 * commit.
 */
@Index(name = MethodInfoIndex.NAME, valueClasses = MethodInfo.class)
public class MethodInfoIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "method-info";

	/** The methods by uniform path of their file. */
	private final ValueIndex<ArrayList<MethodInfo>> delegate;

	/** Constructor. */
	public MethodInfoIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Replaces the methods of the file; an empty list removes them. */
	public void setMethods(String uniformPath, List<MethodInfo> methods) throws StorageException {
		// An empty list stores null, which drops the entry. After that, getMethods returns an
		// empty list and prefix scans skip the file.
		delegate.setValue(uniformPath, methods.isEmpty() ? null : new ArrayList<>(methods));
	}

	/** Returns the methods of the file (empty if there are none). */
	public List<MethodInfo> getMethods(String uniformPath) throws StorageException {
		List<MethodInfo> methods = delegate.getValue(uniformPath);
		// Returns the stored list itself, not a copy. An absent file gives an immutable empty
		// list, so callers must not add to the result.
		return methods == null ? List.of() : methods;
	}

	/**
	 * Returns the methods at exactly the locations (same file and region). A location without method is left out if
	 * {@code ignoreMissing} is set, else it fails with a {@link StorageException}.
	 */
	public Set<AssociatedMethodInfo> getAssociatedMethodInfosForExactPathsAndRegions(List<MethodLocation> locations,
			boolean ignoreMissing) throws StorageException {
		Set<AssociatedMethodInfo> methodInfos = new HashSet<>();
		for (MethodLocation location : locations) {
			Optional<MethodInfo> method = findMethodAt(location);
			if (method.isPresent()) {
				methodInfos.add(new AssociatedMethodInfo(method.get()));
			} else if (!ignoreMissing) {
				// Fails on the first missing location, and the entries collected so far are
				// discarded.
				throw new StorageException("No method at " + location);
			}
		}
		return methodInfos;
	}

	/** Returns the methods at exactly the locations (file and region), by location; locations without are left out. */
	public Map<MethodLocation, MethodInfo> getMethodInfoMapForExactPaths(PairList<UniformPath, OffsetBasedRegion> locations)
			throws StorageException {
		Map<MethodLocation, MethodInfo> methods = new HashMap<>();
		for (int i = 0; i < locations.size(); i++) {
			MethodLocation location = new MethodLocation(locations.getFirst(i), locations.getSecond(i));
			// A location without an exactly matching method is skipped without error.
			findMethodAt(location).ifPresent(info -> methods.put(location, info));
		}
		return methods;
	}

	/** Returns the method at exactly the location (same file and region), if there is one. */
	private Optional<MethodInfo> findMethodAt(MethodLocation location) throws StorageException {
		// Each location costs one read of the whole file's list. A method matches only if both
		// path and region are equal; overlapping regions do not count.
		return getMethods(location.getUniformPath().toString()).stream()
				.filter(info -> info.getLocation().equals(location)).findFirst();
	}

	/** Returns the methods of the files whose uniform paths start with the prefix. */
	public List<MethodInfo> getMethodsStartingWith(String prefix) throws StorageException {
		List<MethodInfo> methods = new ArrayList<>();
		// This is a prefix match on the raw key, so 'src/a' also takes 'src/ab/...'. Pass a
		// trailing slash to restrict it to a directory.
		for (Pair<String, ArrayList<MethodInfo>> entry : delegate.getEntriesStartingWith(prefix)) {
			methods.addAll(entry.getSecond());
		}
		return methods;
	}
}
