package com.melnevo.index.precommit;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The files of a pre-commit upload that the project accepts, by uniform path: the content of each added or
 * changed file, the deleted files and which of the files are test code.
 */
public class PreCommitUploadData {

	private final Map<String, String> uniformPathToContentMap;
	private final Set<String> deletedUniformPaths;
	private final Set<String> testCodePaths;

	/** Constructor; copies the arguments. */
	public PreCommitUploadData(Map<String, String> uniformPathToContentMap, Collection<String> deletedUniformPaths,
			Set<String> testCodePaths) {
		// Map.copyOf and Set.copyOf make unmodifiable copies, so later changes by the caller do
		// not reach this object. They throw a NullPointerException on a null key, value or
		// element. Duplicate deleted paths collapse into one.
		this.uniformPathToContentMap = Map.copyOf(uniformPathToContentMap);
		this.deletedUniformPaths = Set.copyOf(deletedUniformPaths);
		this.testCodePaths = Set.copyOf(testCodePaths);
	}

	/** Returns the content of each added or changed file by uniform path. */
	public Map<String, String> getUniformPathToContentMap() {
		return uniformPathToContentMap;
	}

	/** Returns the uniform paths of the deleted files. */
	public Set<String> getDeletedUniformPaths() {
		return deletedUniformPaths;
	}

	/** Returns the uniform paths of the files that are test code. */
	public Set<String> getTestCodePaths() {
		return testCodePaths;
	}

	/** Returns whether the upload neither adds, changes nor deletes a file. */
	public boolean isEmpty() {
		// Test code paths do not count here, so an upload that only lists test code paths is
		// empty.
		return uniformPathToContentMap.isEmpty() && deletedUniformPaths.isEmpty();
	}
}
