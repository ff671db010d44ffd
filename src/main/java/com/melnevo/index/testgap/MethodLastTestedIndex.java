package com.melnevo.index.testgap;

import java.util.List;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * When the methods of a project were last tested, per test coverage partition: the keys are
 * {@code <partition>#<method>}. Opened at a commit, it holds the state of that commit.
 */
@Index(name = MethodLastTestedIndex.NAME)
public class MethodLastTestedIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "method-last-tested";

	/** The last test timestamps by partition and method. */
	private final ValueIndex<Long> delegate;

	/** Constructor. */
	public MethodLastTestedIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the partitions that hold test coverage, sorted. */
	public List<String> getPartitions() throws StorageException {
		return delegate.getAllKeys().stream().map(key -> key.substring(0, key.indexOf('#'))).distinct().sorted()
				.toList();
	}
}
