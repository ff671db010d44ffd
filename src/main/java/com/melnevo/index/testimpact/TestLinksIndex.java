package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.conqat.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Links tests to their implementations in the test code: a test {@code <class path>/<method>} (e.g.
 * {@code com/x/CalcTest/testB}, parameters in brackets or parentheses left out) is implemented by the method of that
 * name in a file named like the class ({@code …/com/x/CalcTest.java/testB}). The implementations are kept by
 * {@code <class name>/<method>}; of several, the one whose file path ends with the test's class path wins. The index
 * is historised.
 */
@Index(name = TestLinksIndex.NAME)
public class TestLinksIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "test-links";

	/** The implementation paths by {@code <class name>/<method>}. */
	private final ValueIndex<ArrayList<String>> delegate;

	/** Constructor. */
	public TestLinksIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns the links of the tests in their order (a test without implementation with none). Each reported test is
	 * its own execution unit, so {@code resolveExecutionUnits} changes nothing.
	 */
	public List<TestLinks> getTestLinks(List<String> testUniformPaths, boolean resolveExecutionUnits)
			throws StorageException {
		List<TestLinks> links = new ArrayList<>();
		for (String test : testUniformPaths) {
			// Parameters start at the first '[' or '('. For example, "com/x/CalcTest/testB[1]"
			// becomes "com/x/CalcTest/testB".
			String name = test.split("[\\[(]", 2)[0];
			// A name without '/' has an empty class path. The whole name is then the method and
			// the key becomes "/<name>".
			String classPath = name.contains("/") ? name.substring(0, name.lastIndexOf('/')) : "";
			String implementation = null;
			for (String candidate : getImplementations(key(classPath, name.substring(name.lastIndexOf('/') + 1)))) {
				String file = candidate.substring(0, candidate.lastIndexOf('/'));
				// The first candidate is taken as a fallback. A later one replaces it only if its
				// file, up to and including the last dot, ends with "<class path>.". Of several
				// matches, the last one wins.
				if (implementation == null || file.substring(0, file.lastIndexOf('.') + 1).endsWith(classPath + ".")) {
					implementation = candidate;
				}
			}
			links.add(new TestLinks(implementation));
		}
		return links;
	}

	/**
	 * Returns the test implementations that none of the executed tests (test execution paths) is linked to, in their
	 * order.
	 */
	public List<UniformPath> filterNotExecutedTestsOnly(List<UniformPath> testImplementations,
			List<String> executedTests) throws StorageException {
		Set<UniformPath> executed = new HashSet<>();
		for (TestLinks links : getTestLinks(executedTests, false)) {
			if (links.getTestImplementation() != null) {
				executed.add(UniformPathCompatibilityUtil.convert(links.getTestImplementation()));
			}
		}
		// The input order and any duplicates of implementations that are not excluded are kept.
		return testImplementations.stream().filter(implementation -> !executed.contains(implementation)).toList();
	}

	/** Records the test implementation {@code <file>/<method>}. */
	public void addTestImplementation(String implementation) throws StorageException {
		String key = implementationKey(implementation);
		ArrayList<String> implementations = getImplementations(key);
		// Already recorded implementations are not added twice, and nothing is written for them.
		if (!implementations.contains(implementation)) {
			implementations.add(implementation);
			delegate.setValue(key, implementations);
		}
	}

	/** Removes the test implementation {@code <file>/<method>}. */
	public void removeTestImplementation(String implementation) throws StorageException {
		String key = implementationKey(implementation);
		ArrayList<String> implementations = getImplementations(key);
		implementations.remove(implementation);
		// An empty list is never written back; null is passed instead.
		delegate.setValue(key, implementations.isEmpty() ? null : implementations);
	}

	/** Returns the implementations stored under the key. */
	private ArrayList<String> getImplementations(String key) throws StorageException {
		// A missing key gives a new empty list. Callers may change it without touching the store
		// until they write it back.
		ArrayList<String> implementations = delegate.getValue(key);
		return implementations == null ? new ArrayList<>() : implementations;
	}

	/** Returns the key of the implementation {@code <file>/<method>}: its file name without extension and method. */
	private static String implementationKey(String implementation) {
		// For example, "src/com/x/CalcTest.java/testB" gives file "src/com/x/CalcTest.java", name
		// "CalcTest.java" and key "CalcTest/testB".
		String file = implementation.substring(0, implementation.lastIndexOf('/'));
		String fileName = file.substring(file.lastIndexOf('/') + 1);
		// The test "extension > 0" keeps names such as ".java", which start with their only dot,
		// whole.
		int extension = fileName.lastIndexOf('.');
		return key(extension > 0 ? fileName.substring(0, extension) : fileName,
				implementation.substring(implementation.lastIndexOf('/') + 1));
	}

	/** Returns the key of the method of the class (of which only the last segment counts). */
	private static String key(String classPath, String method) {
		// Only the last segment of the class path counts: "com/x/CalcTest" and "testB" give
		// "CalcTest/testB". This matches implementationKey.
		return classPath.substring(classPath.lastIndexOf('/') + 1) + "/" + method;
	}
}
