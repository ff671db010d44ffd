package com.melnevo.index.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Maps the uniform paths of a project to the paths the files have in their repository (before path transformations
 * and prepended repository identifiers). Entries are stored per repository under
 * {@code <repository identifier>:<uniform path>}.
 */
@Index(name = RepositoryOriginalPathIndex.NAME, valueClasses = String.class)
public class RepositoryOriginalPathIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "repository-original-path";

	/** The original paths. */
	private final ValueIndex<String> originalPaths;

	/** Constructor. */
	public RepositoryOriginalPathIndex(IStore store) {
		originalPaths = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns the repository paths of the given uniform paths in the repository with the given identifier, keyed by
	 * uniform path. Uniform paths without a recorded repository path are left out.
	 */
	public Map<String, String> getRepositoryPaths(String repositoryIdentifier, List<String> uniformPaths)
			throws StorageException {
		// Sized for all paths, though missing ones make the result smaller.
		Map<String, String> repositoryPaths = HashMap.newHashMap(uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			// Repository "repo1" and uniform path "src/A.java" give the key "repo1:src/A.java".
			String repositoryPath = originalPaths.getValue(repositoryIdentifier + ":" + uniformPath);
			if (repositoryPath != null) {
				repositoryPaths.put(uniformPath, repositoryPath);
			}
		}
		return repositoryPaths;
	}
}
