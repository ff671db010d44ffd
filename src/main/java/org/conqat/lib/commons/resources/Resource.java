package org.conqat.lib.commons.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A file on the class path (in a directory or a jar), read as UTF-8 text. */
public class Resource {

	/** Where the content is read from. */
	private final URL url;

	/** The absolute path on the class path, starting with {@code /}. */
	private final String path;

	/** Constructor. */
	Resource(URL url, String path) {
		this.url = url;
		this.path = path;
	}

	/**
	 * Returns the resource at the given path, which (like {@link Class#getResource(String)}) is relative to the package
	 * of the given class unless it starts with {@code /}.
	 *
	 * @throws IllegalArgumentException
	 *             if there is no such resource.
	 */
	public static Resource of(Class<?> contextClass, String path) {
		String absolutePath = path;
		if (!path.startsWith("/")) {
			String packagePath = contextClass.getPackageName().replace('.', '/');
			// Example: a context class in package a.b and the path x.txt give /a/b/x.txt. A class
			// in the unnamed package gives /x.txt.
			absolutePath = "/" + path;
			if (!packagePath.isEmpty()) {
				absolutePath = "/" + packagePath + absolutePath;
			}
		}
		// The path is absolute here, so getResource does not prepend the package a second time.
		URL url = contextClass.getResource(absolutePath);
		if (url == null) {
			throw new IllegalArgumentException("No resource " + absolutePath + " on the class path of " + contextClass);
		}
		return new Resource(url, absolutePath);
	}

	/** Returns the absolute path on the class path, starting with {@code /}. */
	public String getPath() {
		return path;
	}

	/** Returns the file name, i.e. the last segment of the path. */
	public String getName() {
		// The path starts with /, so there is always a slash to cut after: /a/b.txt gives b.txt.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** Returns the content as UTF-8 text. */
	public String getContent() {
		// Each call opens and reads the URL again; nothing is cached.
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException("Could not read resource " + path, e);
		}
	}

	/** Returns the lines of the content (without line terminators) as a modifiable list. */
	public List<String> getLines() {
		// Copied because Stream.toList is unmodifiable. A trailing line terminator adds no empty
		// last line.
		return new ArrayList<>(getContent().lines().toList());
	}

	@Override
	public String toString() {
		return path;
	}
}
