package com.melnevo.index.resource;

import java.util.List;

import org.conqat.engine.index.shared.BasicTokenElementInfo;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The analysed source files of a project ({@link BasicTokenElementInfo}: path, language and text) by uniform path. The
 * index is historised: opened at a commit, it holds the files as they are at that commit.
 */
@Index(name = BasicTokenElementIndex.NAME, valueClasses = BasicTokenElementInfo.class)
public class BasicTokenElementIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "basic-token-elements";

	/** The elements by uniform path. */
	private final ValueIndex<BasicTokenElementInfo> delegate;

	/** Constructor. */
	public BasicTokenElementIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the element under its uniform path. */
	public void setTokenElement(BasicTokenElementInfo element) throws StorageException {
		// The key is taken from the element itself, so storing an element replaces any element
		// stored before under the same uniform path.
		delegate.setValue(element.getUniformPath(), element);
	}

	/** Removes the element of the uniform path. */
	public void removeTokenElement(String uniformPath) throws StorageException {
		// Removing a path that has no element is expected to leave the index as it was.
		delegate.removeValue(uniformPath);
	}

	/** Returns the element of the uniform path, {@code null} if there is none. */
	public BasicTokenElementInfo getTokenElement(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	/** Returns the elements of the uniform paths in their order, {@code null} for a path without element. */
	public List<BasicTokenElementInfo> getTokenElements(List<String> uniformPaths) throws StorageException {
		// One value per path, so result position i belongs to uniformPaths position i; paths are
		// not deduplicated.
		return delegate.getValues(uniformPaths);
	}
}
