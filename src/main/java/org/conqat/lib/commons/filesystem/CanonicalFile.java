package org.conqat.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;

/** A {@link File} whose path is canonical: absolute, without {@code .} and {@code ..}, with links resolved. */
public class CanonicalFile extends File {

	private static final long serialVersionUID = 1L;

	/** Creates the canonical form of the given file. */
	public CanonicalFile(File file) throws IOException {
		// Canonicalization queries the file system and may throw IOException.
		super(file.getCanonicalPath());
	}

	/** Creates the canonical form of the file at the (relative) path {@code child} below {@code parent}. */
	public CanonicalFile(File parent, String child) throws IOException {
		// Any ".." in child is resolved too, so the result may lie outside parent.
		this(new File(parent, child));
	}
}
