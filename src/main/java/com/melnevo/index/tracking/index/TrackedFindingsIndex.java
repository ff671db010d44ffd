package com.melnevo.index.tracking.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * The tracked findings of a project by the uniform path of the file they are in. The index is historised: opened at a
 * commit, it holds the findings of each file as tracked at that commit.
 */
@Index(name = TrackedFindingsIndex.NAME, valueClasses = TrackedFinding.class)
public class TrackedFindingsIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "tracked-findings";

	/** The findings by uniform path, each list stored as a serializable {@link ArrayList}. */
	private final ValueIndex<List<TrackedFinding>> delegate;

	/** Constructor. */
	public TrackedFindingsIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Replaces the findings of the file; an empty list removes them. */
	public void setFindings(UniformPath path, List<TrackedFinding> findings) throws StorageException {
		// A file without findings has no entry, so getFindings returns null for it, not an empty
		// list. ArrayList is Serializable, while an arbitrary List need not be.
		delegate.setValue(path.toString(), findings.isEmpty() ? null : new ArrayList<>(findings));
	}

	/**
	 * Replaces the findings of the file with its findings of other analyses and the tracked current findings of one
	 * analysis, which follow that analysis's previous findings of the file. The findings by id and the ids of all
	 * findings are kept in step: previous findings whose id is gone lose their entry by id, new ids are recorded.
	 */
	public void replaceTrackedFindings(UniformPath path, List<TrackedFinding> otherFindings,
			List<TrackedFinding> previousFindings, List<TrackedFinding> currentFindings,
			TrackedFindingsByIdIndex findingsByIdIndex, BranchAgnosticFindingIdIndex findingIdIndex)
			throws StorageException {
		Set<String> currentIds = new HashSet<>(CollectionUtils.map(currentFindings, TrackedFinding::getId));
		Set<String> previousIds = new HashSet<>(CollectionUtils.map(previousFindings, TrackedFinding::getId));
		List<TrackedFinding> all = new ArrayList<>(otherFindings);
		all.addAll(currentFindings);
		// Other analyses' findings come first in the stored list, then the current ones.
		setFindings(path, all);
		// Only ids that disappeared are removed, so an id in both lists keeps its entry. Example:
		// previous {a, b}, current {b, c} removes a, stores b and c, records c.
		findingsByIdIndex.removeFindings(CollectionUtils.filter(previousIds, id -> !currentIds.contains(id)));
		findingsByIdIndex.setFindings(currentFindings);
		// Only ids new to this file are recorded; ids are never removed from that index here.
		findingIdIndex.addFindingIds(CollectionUtils.filter(currentIds, id -> !previousIds.contains(id)));
	}

	/** Returns the findings of each path in the order of the paths, {@code null} for a path without findings. */
	public List<List<TrackedFinding>> getFindings(Collection<UniformPath> paths) throws StorageException {
		// Copied into an ArrayList, so the result is always modifiable.
		return new ArrayList<>(delegate.getValues(paths.stream().map(UniformPath::toString).toList()));
	}

	/** Returns the findings of all files by uniform path. */
	public PairList<String, List<TrackedFinding>> getAllEntries() throws StorageException {
		// The empty prefix matches every key, so this reads the whole index.
		return delegate.getEntriesStartingWith("");
	}
}
