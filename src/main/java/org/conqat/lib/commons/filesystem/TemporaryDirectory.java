package org.conqat.lib.commons.filesystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** A new, empty directory in the system's temporary directory that is deleted with its content on {@link #close()}. */
public class TemporaryDirectory implements AutoCloseable {

	/** The path of the directory. */
	private final Path path;

	private TemporaryDirectory(Path path) {
		this.path = path;
	}

	/** Creates a new temporary directory whose name starts with the given prefix. */
	public static TemporaryDirectory create(String prefix) throws IOException {
		// Each call yields a new directory whose name is the prefix plus a generated part.
		return new TemporaryDirectory(Files.createTempDirectory(prefix));
	}

	/** Returns the path of the directory. */
	public Path getPath() {
		return path;
	}

	/** Deletes the directory and everything in it. */
	@Override
	public void close() throws IOException {
		// A directory that is already gone is ignored, so closing twice does no harm.
		FileSystemUtils.deleteRecursively(path);
	}
}
