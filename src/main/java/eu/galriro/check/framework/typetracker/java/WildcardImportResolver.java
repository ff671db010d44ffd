package eu.galriro.check.framework.typetracker.java;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Resolves on-demand (wildcard) imports of packages of the Java platform: lists the public top-level types of a
 * package and the sub-packages of a package, as found in the runtime image of the running JVM. Packages outside the
 * platform are unknown and have no types.
 */
public final class WildcardImportResolver {

	/** The runtime image of the JVM. */
	private static final FileSystem RUNTIME_IMAGE = FileSystems.getFileSystem(URI.create("jrt:/"));

	/** The suffix of class files. */
	private static final String CLASS_FILE_SUFFIX = ".class";

	/** Cache of the type names by package. */
	private static final Map<String, Set<String>> TYPES_BY_PACKAGE = new ConcurrentHashMap<>();

	private WildcardImportResolver() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the simple names of the public top-level types in the package (empty for unknown packages). */
	public static Set<String> getTypesInPackage(String packageName) {
		// Each package is read once and the same set is returned afterwards. Unknown packages are
		// cached as empty sets too. If the read throws, the exception propagates and nothing is
		// cached.
		return TYPES_BY_PACKAGE.computeIfAbsent(packageName, WildcardImportResolver::readTypesInPackage);
	}

	/** Returns the names of all (directly or indirectly) nested packages of the package, sorted. */
	public static List<String> getSubpackages(String packageName) {
		// The "/packages" directory of the runtime image has one entry per package name. The "."
		// in the prefix test excludes the package itself and names such as "java.utilx" when
		// asking for "java.util".
		try (Stream<Path> packages = Files.list(RUNTIME_IMAGE.getPath("/packages"))) {
			return packages.map(path -> path.getFileName().toString())
					.filter(name -> name.startsWith(packageName + ".")).sorted().toList();
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read the packages of the runtime image", e);
		}
	}

	/** Reads the public top-level types of the package from the modules of the runtime image that contain it. */
	private static Set<String> readTypesInPackage(String packageName) {
		Set<String> typeNames = new TreeSet<>();
		Path packageEntry = RUNTIME_IMAGE.getPath("/packages", packageName);
		// An empty name would resolve to "/packages" itself, which is a directory, so it is
		// rejected first.
		if (packageName.isEmpty() || !Files.isDirectory(packageEntry)) {
			return typeNames;
		}
		// A package entry lists each module that contains the package. The TreeSet merges names
		// from several modules and keeps them sorted.
		try (Stream<Path> modules = Files.list(packageEntry)) {
			for (Path module : modules.toList()) {
				Path directory = RUNTIME_IMAGE.getPath("/modules", module.getFileName().toString(),
						packageName.replace('.', '/'));
				try (Stream<Path> files = Files.list(directory)) {
					files.map(file -> file.getFileName().toString())
							.filter(name -> name.endsWith(CLASS_FILE_SUFFIX) && !name.contains("$")
									&& !name.contains("-"))
							.map(name -> name.substring(0, name.length() - CLASS_FILE_SUFFIX.length()))
							.filter(name -> isPublicType(packageName + "." + name)).forEach(typeNames::add);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read package " + packageName + " of the runtime image", e);
		}
		return typeNames;
	}

	/** Returns whether the type can be loaded (without initialization) and is public. */
	private static boolean isPublicType(String qualifiedName) {
		try {
			// Passing false loads the class without running static initializers.
			return Modifier.isPublic(Class.forName(qualifiedName, false, ClassLoader.getPlatformClassLoader())
					.getModifiers());
		} catch (ClassNotFoundException | LinkageError e) {
			// Classes that cannot be found or linked count as not public, so they are left out
			// rather than failing the whole package.
			return false;
		}
	}
}
