/*
 * Lists the root path and its direct child files and folders from the uniform paths of analysed
 * files, and looks up whether each such path is test code. The first result's order, root first
 * and then children, is the order that areTestCode keeps for its flags.
 */
package com.melnevo.service.metrics.table;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.TokenElementIndex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.uniformpath.UniformPath;

/** Helpers of the metric table services. */
public final class MetricTableServiceUtils {

	private MetricTableServiceUtils() {
	}

	/**
	 * Returns the path (root) with the files and folders directly below it that hold analysed files (token elements),
	 * sorted by path.
	 */
	public static RootedList<SinglePathDescriptor> collectAllSubPaths(UniformPath path, HistoryAccessOption option,
			CommitResolvingStorageSystem storageSystem) throws StorageException {
		String root = path.toString();
		// The separator is added so that a sibling such as "srcX/A.java" under root "src" is
		// skipped; an empty root takes every file.
		String prefix = root.isEmpty() ? "" : root + "/";
		Map<String, SinglePathDescriptor> children = new LinkedHashMap<>();
		boolean rootIsFile = false;
		for (String file : TokenElementIndex.open(storageSystem, option).getUniformPathsStartingWith(root)) {
			// A path equal to the root means the root itself is an analysed file.
			if (file.equals(root)) {
				rootIsFile = true;
			} else if (file.startsWith(prefix)) {
				// Searching from the prefix end finds the first separator below the root, so
				// "src/a/B.java" gives the child folder "src/a" and "src/C.java" gives a file.
				int separator = file.indexOf('/', prefix.length());
				String child = separator < 0 ? file : file.substring(0, separator);
				// Many files share one child folder; the first entry is kept.
				children.putIfAbsent(child, new SinglePathDescriptor(child, separator < 0));
			}
		}
		return new RootedList<>(new SinglePathDescriptor(root, rootIsFile),
				children.values().stream().sorted((a, b) -> a.uniformPath().compareTo(b.uniformPath())).toList());
	}

	/** Returns for each path whether it is test code. */
	public static List<Boolean> areTestCode(List<SinglePathDescriptor> paths, ExtendedResourceTypeIndex index)
			throws StorageException {
		List<Boolean> testCode = new ArrayList<>();
		for (SinglePathDescriptor path : paths) {
			// One flag per path in the same order, so the flags line up with the list they came
			// from.
			testCode.add(index.isTestCode(path.getUniformPath()));
		}
		return testCode;
	}
}
