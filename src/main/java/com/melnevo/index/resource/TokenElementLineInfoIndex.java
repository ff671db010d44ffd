package com.melnevo.index.resource;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.string.LineOffsetConverter;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * The line structure of the analysed files: a read view of the {@link TokenElementIndex}'s store that turns the raw
 * text of each file into a {@link LineOffsetConverter}. Historised like the token elements.
 */
@Index(name = TokenElementIndex.NAME, valueClasses = TokenElementInfo.class)
public class TokenElementLineInfoIndex implements IProjectIndex {

	/** The elements by uniform path. */
	private final ValueIndex<TokenElementInfo> delegate;

	/** Constructor. */
	public TokenElementLineInfoIndex(IStore store) {
		// This index reads the same store as TokenElementIndex (same index name and value class),
		// so it decodes the same serialized TokenElementInfo.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the line offset converters of the raw texts of the files that have a token element. */
	public Map<UniformPath, LineOffsetConverter> getRawLineOffsetConvertersByPaths(Collection<UniformPath> paths)
			throws StorageException {
		Map<UniformPath, LineOffsetConverter> converters = new HashMap<>();
		for (UniformPath path : paths) {
			TokenElementInfo element = delegate.getValue(path.toString());
			if (element != null) {
				// The converter is built from the unfiltered text. Paths without an element get no
				// entry in the map.
				converters.put(path, new LineOffsetConverter(element.getText()));
			}
		}
		return converters;
	}
}
