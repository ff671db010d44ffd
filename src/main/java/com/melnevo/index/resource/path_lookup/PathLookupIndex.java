package com.melnevo.index.resource.path_lookup;

import com.melnevo.index.resource.BasicTokenElementIndex;

import java.util.List;
import java.util.Locale;

import org.conqat.engine.index.shared.BasicTokenElementInfo;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Finds the uniform paths of the analysed files of a project from a part of their path, ignoring case. It reads the
 * store of the {@link BasicTokenElementIndex}, whose keys are these paths, so that opened at a commit it knows the
 * files of that commit.
 */
@Index(name = BasicTokenElementIndex.NAME, valueClasses = BasicTokenElementInfo.class)
public class PathLookupIndex implements IProjectIndex {

	/** The analysed files by uniform path. */
	private final ValueIndex<BasicTokenElementInfo> elements;

	/** Constructor. */
	public PathLookupIndex(IStore store) {
		// This reads the store of BasicTokenElementIndex, so it sees the keys that index holds at
		// the opened commit.
		elements = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns the uniform paths that end with the given path, ignoring case: equal to it or ending with {@code /}
	 * and it.
	 */
	public List<String> lookupSuffix(String path) throws StorageException {
		String suffix = path.toLowerCase(Locale.ROOT);
		return elements.getAllKeys().stream().filter(uniformPath -> {
			String candidate = uniformPath.toLowerCase(Locale.ROOT);
			// The "/" keeps matches at segment boundaries: "b/c.h" matches "a/b/c.h" but not
			// "a/xb/c.h". Every key is scanned on each call.
			return candidate.equals(suffix) || candidate.endsWith("/" + suffix);
		}).toList();
	}

	/** Returns a lookup over the paths of the files in the index now, which logs paths it cannot resolve. */
	public PreloadedPathLookup createLoggingPreloadedLookup() throws StorageException {
		// The keys are copied at this call, so later changes to the index do not show in the
		// lookup.
		return new PreloadedPathLookup(List.copyOf(elements.getAllKeys()), true);
	}

	/** Returns a lookup over the paths of the files in the index now. */
	public PreloadedPathLookup createPreloadedLookup() throws StorageException {
		return new PreloadedPathLookup(List.copyOf(elements.getAllKeys()), false);
	}
}
