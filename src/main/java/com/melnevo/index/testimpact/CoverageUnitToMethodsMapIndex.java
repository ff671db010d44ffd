package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.PartitionAndPath;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.Pair;

/**
 * The methods that each test (coverage unit, a test execution path within an upload partition) executed, from
 * testwise coverage: the keys are {@code <partition>#<test execution path>}. Opened at a commit, it holds each test's
 * latest coverage up to that commit.
 */
@Index(name = CoverageUnitToMethodsMapIndex.NAME, valueClasses = MethodSet.class)
public class CoverageUnitToMethodsMapIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "coverage-unit-to-methods";

	/** The executed methods by partition and test. */
	private final ValueIndex<MethodSet> delegate;

	/** Constructor. */
	public CoverageUnitToMethodsMapIndex(IStore store) {
		// Values are MethodSets under keys "<partition>#<test execution path>" (see toKey).
		delegate = ValueIndex.forSerializable(store);
	}

	/** Records the methods that the test executed. */
	public void setMethodsCoveredBy(PartitionAndPath coverageUnit, Set<MethodId> methods) throws StorageException {
		// Overwrites any coverage stored for the same partition and test.
		delegate.setValue(toKey(coverageUnit), new MethodSet(methods));
	}

	/** Returns the partitions that hold testwise coverage, sorted. */
	public List<String> getPartitions() throws StorageException {
		// The partition is cut at the first '#', so a partition name must not contain '#', while a
		// test path may.
		return delegate.getAllKeys().stream().map(key -> key.substring(0, key.indexOf('#'))).distinct().sorted()
				.toList();
	}

	/** Returns the tests (test execution paths) that have coverage in some partition, without reading the coverage. */
	public Set<String> getTestPathsWithCoverage() throws StorageException {
		// Everything after the first '#' is the test path. The same test in several partitions
		// appears once.
		return delegate.getAllKeys().stream().map(key -> key.substring(key.indexOf('#') + 1))
				.collect(Collectors.toSet());
	}

	/** Returns the coverage units of the tests (test execution paths) that have coverage in one of the partitions. */
	public List<PartitionAndPath> resolveTestsWithCoverage(Set<String> testPaths, Collection<String> partitions)
			throws StorageException {
		List<PartitionAndPath> coverageUnits = new ArrayList<>();
		for (String partition : partitions) {
			// The trailing '#' keeps partition "a" from matching keys of partition "ab".
			for (String key : delegate.getKeysStartingWith(partition + "#")) {
				// Here the cut follows the partition's length, not the first '#', so a '#' inside
				// the test path is kept.
				String testPath = key.substring(partition.length() + 1);
				if (testPaths.contains(testPath)) {
					coverageUnits.add(new PartitionAndPath(partition, testPath));
				}
			}
		}
		return coverageUnits;
	}

	/** Returns the methods each coverage unit executed, in the order of the units (empty for a unit without). */
	public List<MethodSet> getMethodSetsCoveredBy(List<PartitionAndPath> coverageUnits) throws StorageException {
		List<MethodSet> methodSets = new ArrayList<>();
		for (PartitionAndPath coverageUnit : coverageUnits) {
			MethodSet methods = delegate.getValue(toKey(coverageUnit));
			// A unit without stored coverage gets an empty set, so the result stays aligned with
			// the input list.
			methodSets.add(methods == null ? new MethodSet(Set.of()) : methods);
		}
		return methodSets;
	}

	/** Returns the methods each coverage unit executed as sets, in the order of the units. */
	public List<Set<MethodId>> getMethodsCoveredBy(List<PartitionAndPath> coverageUnits) throws StorageException {
		return getMethodSetsCoveredBy(coverageUnits).stream().map(MethodSet::toSet).toList();
	}

	/** Returns the methods executed by each coverage unit of the partitions (all if empty). */
	public Map<PartitionAndPath, MethodSet> getCoverage(Collection<String> partitions) throws StorageException {
		Map<PartitionAndPath, MethodSet> coverage = new HashMap<>();
		// The empty prefix reads every entry of the index.
		for (Pair<String, MethodSet> entry : delegate.getEntriesStartingWith("")) {
			int separator = entry.getFirst().indexOf('#');
			String partition = entry.getFirst().substring(0, separator);
			// An empty partition collection means no filter: all partitions are returned.
			if (partitions.isEmpty() || partitions.contains(partition)) {
				coverage.put(new PartitionAndPath(partition, entry.getFirst().substring(separator + 1)),
						entry.getSecond());
			}
		}
		return coverage;
	}

	/**
	 * The key format that getPartitions, getTestPathsWithCoverage and getCoverage parse back.
	 */
	private static String toKey(PartitionAndPath coverageUnit) {
		return coverageUnit.getPartition() + "#" + coverageUnit.getUniformPath();
	}
}
