package com.melnevo.index.resource;

import java.util.Optional;
import java.util.function.Predicate;

import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * Resolves the code paths below a root path. The roots of this build are code paths (folders or files), which stand
 * for themselves.
 */
public final class VirtualCodePathUtils {

	private VirtualCodePathUtils() {
	}

	/** Looks up the code path a path stands for below a root. */
	public interface IVirtualPathLookup {

		/** Returns the path as it stands below the root, empty if it is not below it. */
		Optional<UniformPath> lookupVirtualPath(UniformPath path);
	}

	/** Returns the lookup of paths below the root at the state of the project. */
	public static IVirtualPathLookup getVirtualPathLookup(UniformPath root, ProjectStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption) {
		Predicate<UniformPath> included = includedInResolvedTree(root, storageSystem, historyAccessOption);
		// A path below the root is returned unchanged, because it stands for itself.
		return path -> included.test(path) ? Optional.of(path) : Optional.empty();
	}

	/** Returns whether paths lie below the root (or are it) at the state of the project. */
	public static Predicate<UniformPath> includedInResolvedTree(UniformPath root, ProjectStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption) {
		String prefix = root.toString();
		// The "/" keeps sibling names out: root "src/a" includes "src/a" and "src/a/b.c" but not
		// "src/ab". An empty root includes every path. The storage system and history option are
		// not read.
		return path -> prefix.isEmpty() || path.toString().equals(prefix) || path.toString().startsWith(prefix + "/");
	}
}
