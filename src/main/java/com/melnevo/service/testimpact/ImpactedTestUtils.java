package com.melnevo.service.testimpact;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodSet;
import com.melnevo.index.testimpact.PartitionedTestSet;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.IStorageQueryContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.index.PartitionAndPath;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/** Finds the tests impacted by changed methods: those whose testwise coverage executed the methods. */
public final class ImpactedTestUtils {

	/**
	 * Holds static helpers only, so it is never instantiated.
	 */
	private ImpactedTestUtils() {
	}

	/** Returns the ids of the methods at the locations, in their order ({@code null} where no method is known). */
	public static List<MethodId> computeMethodIds(MethodIdIndex methodIdIndex, List<MethodLocation> locations)
			throws StorageException {
		return methodIdIndex.getMethodIds(locations);
	}

	/** Returns the tests of the request's partitions whose coverage at its end commit executed one of the methods. */
	public static List<PartitionAndPath> getAllTestsCovering(TiaRequestOptions options, IMelnevoServiceInfo serviceInfo,
			Set<MethodId> methods) throws StorageException {
		return getAllTestsCovering(options, serviceInfo.getProjectStorageSystem(), methods);
	}

	/** Returns the tests of the request's partitions whose coverage at its end commit executed one of the methods. */
	public static List<PartitionAndPath> getAllTestsCovering(TiaRequestOptions options, IStorageQueryContext context,
			Set<MethodId> methods) throws StorageException {
		return getAllTestsCovering(options, context.getProjectStorageSystem(), methods);
	}

	private static List<PartitionAndPath> getAllTestsCovering(TiaRequestOptions options,
			CommitResolvingStorageSystem storage, Set<MethodId> methods) throws StorageException {
		// The end commit is resolved once, so the coverage below is read at one fixed commit.
		CommitDescriptor end = UnresolvedCommitDescriptorUtils.resolve(options.getEnd(), () -> storage);
		CoverageUnitToMethodsMapIndex coverageIndex = storage.openProjectIndex(CoverageUnitToMethodsMapIndex.class, HistoryAccessOption.readCommit(end));
		// A test is kept when its executed methods share at least one method with the given set,
		// so an empty set yields no tests. Sorting by the string form gives the same order on
		// every call, whatever order the index map has.
		return coverageIndex.getCoverage(options.getPartitionInfo().getConsideredPartitions()).entrySet().stream()
				.filter(coverage -> !Collections.disjoint(coverage.getValue().toSet(), methods)).map(Map.Entry::getKey)
				.sorted(Comparator.comparing(PartitionAndPath::toString)).toList();
	}

	/** Returns the tests of the partitions that executed each of the methods (methods no test executed are left out). */
	public static Map<MethodId, PartitionedTestSet> computeMethodToTestsMapping(
			CoverageUnitToMethodsMapIndex coverageIndex, TiaPartitionsQueryParams partitions, List<MethodId> methods)
			throws StorageException {
		// Copied into a hash set so each lookup in the loop is constant time; duplicate ids
		// collapse into one.
		Set<MethodId> wanted = new HashSet<>(methods);
		Map<MethodId, PartitionedTestSet> mapping = new HashMap<>();
		// A single pass over all coverage of the considered partitions serves every method,
		// instead of one query per method.
		for (Map.Entry<PartitionAndPath, MethodSet> coverage : coverageIndex
				.getCoverage(partitions.getConsideredPartitions()).entrySet()) {
			for (MethodId method : coverage.getValue().toSet()) {
				if (wanted.contains(method)) {
					// The entry is created only once a test executed the method, so methods
					// without tests stay absent rather than mapping to an empty set.
					mapping.computeIfAbsent(method, key -> new PartitionedTestSet())
							.add(coverage.getKey().getPartition(), coverage.getKey().getUniformPath());
				}
			}
		}
		return mapping;
	}
}
