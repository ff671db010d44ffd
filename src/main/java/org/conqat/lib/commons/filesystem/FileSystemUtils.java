package org.conqat.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Helpers for files, directories and file names. */
public class FileSystemUtils {

	/** The system property that, set to {@code true}, runs the server in development mode. */
	private static final String DEV_MODE_PROPERTY = "com.melnevo.dev-mode";

	/** Classes of which one is on the class path when JUnit (5 or 4) runs. */
	private static final List<String> JUNIT_CLASSES = List.of("org.junit.jupiter.api.Test", "org.junit.Test");

	private FileSystemUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the path of the system's temporary directory. */
	public static String getTmpDir() {
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * Returns whether the program runs in development mode (the system property {@value #DEV_MODE_PROPERTY} is
	 * {@code true}) or with JUnit on the class path, i.e. in a test.
	 */
	public static boolean isDevModeOrJunitTest() {
		// Boolean.getBoolean is true only for the value "true", ignoring case; an unset property
		// means false.
		if (Boolean.getBoolean(DEV_MODE_PROPERTY)) {
			return true;
		}
		ClassLoader loader = FileSystemUtils.class.getClassLoader();
		for (String junitClass : JUNIT_CLASSES) {
			try {
				// Loading without initialization runs no static code of the test framework; either
				// class suffices.
				Class.forName(junitClass, false, loader);
				return true;
			} catch (ClassNotFoundException e) {
				// not this JUnit version
			}
		}
		return false;
	}

	/** Creates the directory and its missing parents, unless it exists. */
	public static void ensureDirectoryExists(Path directory) throws IOException {
		// Succeeds if the directory already exists, but fails if a non-directory has that path.
		Files.createDirectories(directory);
	}

	/** Deletes the file or directory with everything in it. Does nothing if it does not exist. */
	public static void deleteRecursively(Path path) throws IOException {
		// Checked first because walking a missing path throws.
		if (!Files.exists(path)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(path)) {
			// Reverse order puts children before their directory, so each directory is empty when
			// deleted; links are deleted, not followed.
			for (Path entry : paths.sorted(Comparator.reverseOrder()).toList()) {
				Files.delete(entry);
			}
		}
	}

	/** Returns whether the path is a regular file that can be read. */
	public static boolean isReadableFile(Path path) {
		return Files.isRegularFile(path) && Files.isReadable(path);
	}

	/** Reads a properties file (ISO 8859-1 with escapes, as {@link Properties#load(java.io.InputStream)}). */
	public static Properties readProperties(Path path) throws IOException {
		Properties properties = new Properties();
		// Properties.load(Reader) does no decoding itself, so reading as ISO 8859-1 matches the
		// stream variant.
		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.ISO_8859_1)) {
			properties.load(reader);
		}
		return properties;
	}

	/** Returns the lines of the UTF-8 file, as a modifiable list. */
	public static List<String> readLinesUTF8(Path path) throws IOException {
		// Copying guarantees a modifiable list whatever readAllLines returns.
		return new ArrayList<>(Files.readAllLines(path, StandardCharsets.UTF_8));
	}

	/** Writes the text to the file in UTF-8, creating missing parent directories and replacing the file. */
	public static void writeFileUTF8(Path path, String content) throws IOException {
		createParentDirectories(path);
		Files.writeString(path, content, StandardCharsets.UTF_8);
	}

	/** Writes the text to the file in the given encoding, creating missing parent directories and replacing the file. */
	public static void writeFile(File file, String content, Charset charset) throws IOException {
		createParentDirectories(file.toPath());
		Files.writeString(file.toPath(), content, charset);
	}

	/**
	 * Writes the lines, each ended by the platform's line separator, to the file in the given encoding, creating
	 * missing parent directories and replacing the file.
	 */
	public static void writeLines(Path path, Collection<String> lines, Charset charset) throws IOException {
		createParentDirectories(path);
		Files.write(path, lines, charset);
	}

	private static void createParentDirectories(Path path) throws IOException {
		// Made absolute first, since a bare name like "a.txt" has no parent; null remains only for
		// a root.
		Path parent = path.toAbsolutePath().getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
	}

	/** Returns the extension of the file name or path (without the dot), or {@code null} if it has none. */
	public static @Nullable String getFileExtension(String path) {
		String name = getFileName(path);
		// Only the last dot counts: "a/b.tar.gz" gives "gz", ".bashrc" gives "bashrc", "file."
		// gives an empty string.
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		return name.substring(dot + 1);
	}

	/** Returns the file name of the path without its directories and without its extension. */
	public static String getFilenameWithoutExtension(String path) {
		String name = getFileName(path);
		// "a/b.tar.gz" gives "b.tar", and ".bashrc" gives an empty name.
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return name;
		}
		return name.substring(0, dot);
	}

	/** Returns the part of the path after its last separator. */
	private static String getFileName(String path) {
		// Replacing characters keeps the length, so the index from the normalized copy fits the
		// original; no separator gives index -1 and so the whole path.
		return path.substring(normalizeSeparatorsPlatformIndependently(path).lastIndexOf('/') + 1);
	}

	/**
	 * Returns a file name that is safe on every file system and in HTTP headers: every character other than an ASCII
	 * letter, digit, {@code -} or {@code _} becomes {@code _}.
	 */
	public static String toSafeFilename(String name) {
		StringBuilder result = new StringBuilder(name.length());
		// Works on UTF-16 units, so a character outside the BMP becomes "__"; "a b.txt" becomes
		// "a_b_txt".
		for (char c : name.toCharArray()) {
			boolean safe = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-'
					|| c == '_';
			result.append(safe ? c : '_');
		}
		return result.toString();
	}

	/** Replaces the separator of this platform in the path by {@code /}. */
	public static String normalizeSeparators(String path) {
		// Where the separator is "/", this changes nothing and backslashes stay.
		return path.replace(File.separatorChar, '/');
	}

	/** Replaces the separators of all platforms ({@code \} and {@code /}) in the path by {@code /}. */
	public static String normalizeSeparatorsPlatformIndependently(String path) {
		return path.replace('\\', '/');
	}
}
