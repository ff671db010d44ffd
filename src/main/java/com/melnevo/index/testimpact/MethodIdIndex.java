package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * The {@link MethodId}s of the methods of the analysed files: a read view of the {@link MethodInfoIndex}'s store, in
 * which each method's key is its id. Historised like the method infos.
 */
@Index(name = MethodInfoIndex.NAME, valueClasses = MethodInfo.class)
public class MethodIdIndex implements IProjectIndex {

	/** The methods by uniform path of their file. */
	private final ValueIndex<ArrayList<MethodInfo>> delegate;

	/** Constructor. */
	public MethodIdIndex(IStore store) {
		// This reads the MethodInfoIndex's store. Each value holds the methods of one file.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the ids and locations of the methods of the files. */
	public MethodIdMap getAllMappingsFor(Collection<UniformPath> uniformPaths) throws StorageException {
		MethodIdMap map = new MethodIdMap();
		// Duplicate paths are read only once. The insertion order of first occurrence is kept.
		for (UniformPath path : new LinkedHashSet<>(uniformPaths)) {
			// A file without stored methods yields null, which addAll skips.
			addAll(map, delegate.getValue(path.toString()));
		}
		return map;
	}

	/** Returns the ids and locations of all methods. */
	public MethodIdMap getMappingsForAllPaths() throws StorageException {
		MethodIdMap map = new MethodIdMap();
		// The empty prefix visits every file of the index.
		for (Pair<String, ArrayList<MethodInfo>> entry : delegate.getEntriesStartingWith("")) {
			addAll(map, entry.getSecond());
		}
		return map;
	}

	/** Returns the ids of the methods at the locations, in their order ({@code null} where there is no method). */
	public List<MethodId> getMethodIds(List<MethodLocation> locations) throws StorageException {
		// Every file named by a location is loaded once. Each location is then looked up in the
		// combined map.
		MethodIdMap map = getAllMappingsFor(locations.stream().map(MethodLocation::getUniformPath).toList());
		// Locations without a method give null at their position, so the result stays aligned with
		// the input.
		return locations.stream().map(map::getMethodId).toList();
	}

	/**
	 * Null, meaning no methods are stored for the file, adds nothing.
	 */
	private static void addAll(MethodIdMap map, Collection<MethodInfo> methods) {
		if (methods != null) {
			methods.forEach(method -> map.add(new MethodId(method.getMethodKey()), method.getLocation()));
		}
	}
}
