package com.melnevo.core.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.conqat.lib.commons.filesystem.CanonicalFile;

/** Creates temporary files in one directory, which its owner deletes. */
public class TempFileFactory {

	/** The directory of the files. */
	private final File directory;

	/** Constructor. */
	public TempFileFactory(File directory) {
		this.directory = directory;
	}

	/** Returns the directory of the files. */
	public File getDirectory() {
		return directory;
	}

	/** Creates a new empty file whose name has the prefix and suffix. */
	public CanonicalFile getTempFile(String prefix, String suffix) throws IOException {
		// The file is created on disk with a unique name. The call fails if the directory does not
		// exist, and the file is never deleted here.
		return new CanonicalFile(Files.createTempFile(directory.toPath(), prefix, suffix).toFile());
	}
}
