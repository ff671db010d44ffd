package com.melnevo.index.task;

import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The tasks of a project. It is opened without history. */
@Index(name = TaskIndex.NAME, valueClasses = Task.class)
public class TaskIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "tasks";

	/** The tasks. */
	private final ValueIndex<Task> delegate;

	/** Constructor. */
	public TaskIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns all tasks of the project. */
	public List<Task> getAllTasks() throws StorageException {
		// The empty prefix matches every key, so this reads all tasks. Only the values are kept,
		// and they are copied into a mutable list.
		return new ArrayList<>(delegate.getEntriesStartingWith("").getSecondList());
	}
}
