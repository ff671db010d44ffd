package com.melnevo.index.testimpact;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The named test lists of a project, by name. */
@Index(name = TestListIndex.NAME, valueClasses = TestListDescriptor.class)
public class TestListIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "test-list";

	/** The lists by name. */
	private final ValueIndex<TestListDescriptor> delegate;

	/** Constructor. */
	public TestListIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the list under its name (replacing a list of that name). */
	public void storeTestList(TestListDescriptor testList) throws StorageException {
		// The name is the key, so storing a list with an existing name replaces that list.
		delegate.setValue(testList.getName(), testList);
	}

	/** Returns the list of the name, {@code null} if there is none. */
	public TestListDescriptor getTestList(String name) throws StorageException {
		return delegate.getValue(name);
	}
}
