package com.melnevo.service.testimpact;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodIdMap;
import com.melnevo.index.testimpact.MethodSet;
import com.melnevo.index.testimpact.PartitionedTestSet;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.conqat.engine.persistence.index.PartitionAndPath;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;

/** Finds the tests impacted by changed methods: those whose testwise coverage executed the methods. */
public final class ImpactedTestUtils {

	private ImpactedTestUtils() {
	}

	/** Returns the ids of the methods at the locations, in their order ({@code null} where no method is known). */
	public static List<MethodId> computeMethodIds(MethodIdIndex methodIdIndex, List<MethodLocation> locations)
			throws StorageException {
		MethodIdMap mappings = methodIdIndex
				.getAllMappingsFor(CollectionUtils.map(locations, MethodLocation::getUniformPath));
		return CollectionUtils.map(locations, mappings::getMethodId);
	}

	/** Returns the tests of the partitions that executed each of the methods (methods no test executed are left out). */
	public static Map<MethodId, PartitionedTestSet> computeMethodToTestsMapping(
			CoverageUnitToMethodsMapIndex coverageIndex, TiaPartitionsQueryParams partitions, List<MethodId> methods)
			throws StorageException {
		Set<MethodId> wanted = new HashSet<>(methods);
		Map<MethodId, PartitionedTestSet> mapping = new HashMap<>();
		for (Map.Entry<PartitionAndPath, MethodSet> coverage : coverageIndex
				.getCoverage(partitions.getConsideredPartitions()).entrySet()) {
			for (MethodId method : coverage.getValue().toSet()) {
				if (wanted.contains(method)) {
					mapping.computeIfAbsent(method, key -> new PartitionedTestSet())
							.add(coverage.getKey().getPartition(), coverage.getKey().getUniformPath());
				}
			}
		}
		return mapping;
	}
}
