package com.melnevo.index.resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * The analysed source files of a project as token elements ({@link TokenElementInfo}) by uniform path, kept in the
 * store {@value #NAME}. The index is historised: opened at a commit, it holds the files as they are at that commit.
 */
@Index(name = TokenElementIndex.NAME, valueClasses = TokenElementInfo.class)
public class TokenElementIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "content";

	/** The elements by uniform path. */
	private final ValueIndex<TokenElementInfo> delegate;

	/** Constructor. */
	public TokenElementIndex(IStore store) {
		// Values are stored as serialized TokenElementInfo objects. Their transient token and
		// entity caches are not written, so an element read back computes them again on first
		// request.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Opens the index of the project's storage system as the history access option says. */
	public static TokenElementIndex open(ProjectStorageSystem storageSystem, HistoryAccessOption option)
			throws StorageException {
		// The history access option decides which commit's state the returned index reads or
		// writes.
		return storageSystem.openProjectIndex(TokenElementIndex.class, option);
	}

	/** Stores the element under its uniform path. */
	public void setTokenElement(TokenElementInfo element) throws StorageException {
		// The key comes from the element itself, so lookups by the same uniform path string find
		// it.
		delegate.setValue(element.getUniformPath(), element);
	}

	/** Removes the element of the uniform path. */
	public void removeTokenElement(String uniformPath) throws StorageException {
		delegate.removeValue(uniformPath);
	}

	/** Returns the element of the uniform path, or {@code null} if there is none. */
	public TokenElementInfo getTokenElementByPath(UniformPath uniformPath) throws StorageException {
		// UniformPath keys are used in their toString form, which matches the strings that
		// setTokenElement and removeTokenElement use.
		return delegate.getValue(uniformPath.toString());
	}

	/** Returns the uniform paths of the elements that start with the prefix, in their order. */
	public List<String> getUniformPathsStartingWith(String prefix) throws StorageException {
		return delegate.getKeysStartingWith(prefix);
	}

	/** Returns the element of the uniform path, or {@code null} if there is none. */
	public TokenElementInfo getTokenElement(UniformPath uniformPath) throws StorageException {
		// This is the same lookup as getTokenElementByPath.
		return delegate.getValue(uniformPath.toString());
	}

	/** Returns the elements of the uniform paths that have one, by uniform path. */
	public Map<String, TokenElementInfo> getTokenElementsByUniformPath(List<String> uniformPaths)
			throws StorageException {
		// Paths without an element are left out rather than mapped to null. Duplicate paths in the
		// list end up as one entry.
		Map<String, TokenElementInfo> elements = new HashMap<>();
		for (String uniformPath : uniformPaths) {
			TokenElementInfo element = delegate.getValue(uniformPath);
			if (element != null) {
				elements.put(uniformPath, element);
			}
		}
		return elements;
	}

	/** Returns the elements of the uniform paths, in their order; {@code null} for a path without element. */
	public List<TokenElementInfo> getTokenElements(List<String> uniformPaths) throws StorageException {
		return delegate.getValues(uniformPaths);
	}
}
