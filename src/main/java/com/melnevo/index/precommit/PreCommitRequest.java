package com.melnevo.index.precommit;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * A pre-commit analysis request: the changes of a developer's local files on top of the repository revisions given
 * as hints.
 *
 * @param revisionHints the repository revisions the local changes are based on
 * @param changedFiles  the changed files by uniform path: the new content of an added or modified file, {@code null}
 *                      for a deleted file
 */
public record PreCommitRequest(List<String> revisionHints, Map<String, String> changedFiles) implements Serializable {

	/** Constructor; copies the arguments (the files sorted by path). */
	public PreCommitRequest {
		// The hints become an immutable copy; a null list or a null hint fails here.
		revisionHints = List.copyOf(revisionHints);
		// Copying into a TreeMap sorts the paths and rejects a null path. Null values are kept,
		// since they mark deletions. Later changes to the caller's map do not reach the record.
		changedFiles = Collections.unmodifiableSortedMap(new TreeMap<>(changedFiles));
	}

	/** Returns the uniform paths of the added or modified files, sorted. */
	public Set<String> getModifiedPaths() {
		return filterPaths(true);
	}

	/** Returns the uniform paths of the deleted files, sorted. */
	public Set<String> getDeletedPaths() {
		return filterPaths(false);
	}

	private Set<String> filterPaths(boolean withContent) {
		// A path counts as modified exactly when its value is not null, so every path lands in
		// exactly one of the two sets. Empty content counts as modified.
		return changedFiles.entrySet().stream().filter(entry -> (entry.getValue() != null) == withContent)
				.map(Map.Entry::getKey).collect(Collectors.toCollection(TreeSet::new));
	}
}
