package com.melnevo.index.resource;

import java.util.List;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.Pair;

/**
 * Whether the analysed files are test code, by uniform path, as the analysis classifies them. Historised: opened at
 * a commit, it holds the files of that commit.
 */
@Index(name = ExtendedResourceTypeIndex.NAME)
public class ExtendedResourceTypeIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "extended-resource-type";

	/** Whether each file is test code. */
	private final ValueIndex<Boolean> delegate;

	/** Constructor. */
	public ExtendedResourceTypeIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Records whether the file is test code. */
	public void setTestCode(String uniformPath, boolean testCode) throws StorageException {
		delegate.setValue(uniformPath, testCode);
	}

	/** Removes the file. */
	public void removeResource(String uniformPath) throws StorageException {
		delegate.removeValue(uniformPath);
	}

	/**
	 * Returns whether the file or folder is test code: a file if it is classified so, a folder if it holds files and
	 * all are test code.
	 */
	public boolean isTestCode(String uniformPath) throws StorageException {
		// A stored entry answers a file path directly, without scanning for files below it.
		Boolean file = delegate.getValue(uniformPath);
		if (file != null) {
			return file;
		}
		// The slash keeps "src/a" from matching "src/ab/x". The empty path stands for the root, so
		// its prefix matches all files.
		List<Pair<String, Boolean>> files = delegate.getEntriesStartingWith(uniformPath.isEmpty() ? "" : uniformPath + "/")
				.stream().toList();
		// A folder without files, or an unknown path, is not test code. One non-test file makes
		// the whole folder non-test.
		return !files.isEmpty() && files.stream().allMatch(Pair::getSecond);
	}
}
