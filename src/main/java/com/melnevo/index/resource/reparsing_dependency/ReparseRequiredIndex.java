package com.melnevo.index.resource.reparsing_dependency;

import java.util.List;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The files that must be analysed again at a commit although they did not change (e.g. because a header they
 * include changed), by commit.
 */
@Index(name = "reparse-required")
public class ReparseRequiredIndex implements IProjectIndex {

	/** The uniform paths by commit. */
	private final ValueIndex<String[]> paths;

	/** Constructor. */
	public ReparseRequiredIndex(IStore store) {
		paths = ValueIndex.forSerializable(store);
	}

	/** Returns the files to analyse again at the commit. */
	public List<String> getAdditionalReparsingRequiredPaths(CommitDescriptor commit) throws StorageException {
		// The key is the commit's string form. A commit without an entry has no extra files to
		// analyse.
		String[] value = paths.getValue(commit.toString());
		if (value == null) {
			return List.of();
		}
		// List.of copies the array and throws a NullPointerException for a null element.
		return List.of(value);
	}
}
