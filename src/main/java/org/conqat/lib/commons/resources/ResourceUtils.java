package org.conqat.lib.commons.resources;

import java.util.Comparator;
import java.util.List;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

/** Helpers for {@link Resource}s. */
public class ResourceUtils {

	private ResourceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns all resources in the given directory of the class path and its subdirectories, from every directory and
	 * jar that the class loader of the given class sees, ordered by path.
	 */
	public static List<Resource> listResourcesRecursively(Class<?> contextClass, String directory) {
		// Leading and trailing slashes are removed, so "/a/b/" and "a/b" select the same
		// directory.
		String relativeDirectory = directory.replaceAll("^/+|/+$", "");
		ClassGraph classGraph = new ClassGraph().acceptPaths(relativeDirectory);
		// Classes of the bootstrap loader have no class loader. ClassGraph then keeps its default
		// loaders.
		if (contextClass.getClassLoader() != null) {
			classGraph.overrideClassLoaders(contextClass.getClassLoader());
		}
		try (ScanResult scan = classGraph.scan()) {
			// The list is fully built before the try block closes the scan result.
			return scan.getAllResources().stream()
					.map(resource -> new Resource(resource.getURL(), "/" + resource.getPath()))
					.sorted(Comparator.comparing(Resource::getPath)).toList();
		}
	}
}
