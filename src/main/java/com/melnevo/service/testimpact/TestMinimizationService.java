/*
 * Computes a minimized test list under the request's end commit. The named tests are fixed into
 * one list, and the durations and executed methods are read for that list, so index i of each list
 * stands for the same test throughout. Coverage is cut down to the covering path, and the tests
 * are grouped into clusters. Each cluster is ranked on its own by TestMinimizationTrigger.select,
 * with one progress step per cluster. The retained share is then computed from the filtered
 * coverage of the ranked tests.
 */
package com.melnevo.service.testimpact;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.user.User;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.resource.VirtualCodePathUtils;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ExecutionUnitIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.persistence.index.PartitionAndPath;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * Minimizes the given tests of a request: groups them into clusters by the clustering pattern and ranks the tests of
 * each cluster by the methods below the covering path that they executed at the end commit and their durations, with
 * the selection of {@link TestMinimizationTrigger#select}.
 */
public final class TestMinimizationService {

	private TestMinimizationService() {
	}

	/** Minimizes the tests that the options name (see {@link TestMinimizationRequestOptions#setTests}). */
	public static TestMinimizationResult minimizeTestSuite(TestMinimizationRequestOptions options,
			JobProgressCallback callback, InternalProjectId projectId, User user, GlobalStorageSystem globalStorage,
			CommitResolvingStorageSystem projectStorage, IndexLayer indexLayer)
			throws StorageException, InterruptedException {
		// Closing the returned callback in try-with-resources ends the "Minimizing Tests" step on
		// return and on exception alike.
		try (JobProgressCallback ignored = callback.processStarts("Minimizing Tests")) {
			HistoryAccessOption atEnd = HistoryAccessOption
					.readCommit(UnresolvedCommitDescriptorUtils.resolve(options.getEndCommit(), () -> projectStorage));
			Predicate<UniformPath> included = VirtualCodePathUtils.includedInResolvedTree(options.getCoveringPath(),
					projectStorage, atEnd);
			// The copy fixes one iteration order, which both index lookups below and the per-index
			// loops rely on.
			List<PartitionAndPath> tests = List.copyOf(options.getTests());
			List<Long> durationsMs = projectStorage.openProjectIndex(ExecutionUnitIndex.class, atEnd)
					.getDurationsInMs(tests);
			// Copied into an ArrayList so the loop can replace each test's set with its filtered
			// one in place.
			List<Set<MethodId>> coverage = new ArrayList<>(projectStorage
					.openProjectIndex(CoverageUnitToMethodsMapIndex.class, atEnd).getMethodsCoveredBy(tests));
			// The LinkedHashMap keeps clusters in the order their first test appears, so the
			// result follows the request's order; each value holds indexes into the parallel
			// lists.
			Map<String, List<Integer>> clusters = new LinkedHashMap<>();
			// The union of the filtered coverage of all tests; it is the denominator of the
			// retained share.
			Set<MethodId> allCovered = new HashSet<>();
			for (int i = 0; i < tests.size(); i++) {
				coverage.set(i, coverage.get(i).stream().filter(method -> included.test(method.getUniformPath()))
						.collect(Collectors.toSet()));
				allCovered.addAll(coverage.get(i));
				clusters.computeIfAbsent(clusterName(options, tests.get(i)), name -> new ArrayList<>()).add(i);
			}
			// The step count is the cluster count, matching the single reportProgress per cluster.
			callback.setProcessMaxSteps(clusters.size());
			List<PrioritizableTestCluster> result = new ArrayList<>();
			for (Map.Entry<String, List<Integer>> cluster : clusters.entrySet()) {
				List<SelectedTest> clusterTests = new ArrayList<>();
				List<Set<MethodId>> clusterCoverage = new ArrayList<>();
				// Keyed by test so that each ranked test, which select returns as a new object,
				// can get its duration back through its partition and path.
				Map<PartitionAndPath, Long> durations = new LinkedHashMap<>();
				for (int i : cluster.getValue()) {
					durations.put(tests.get(i), durationsMs.get(i));
					clusterTests.add(SelectedTest.withoutRanking(tests.get(i).getUniformPath(),
							tests.get(i).getPartition(), durations.get(tests.get(i))));
					clusterCoverage.add(coverage.get(i));
				}
				// The time budget applies to each cluster separately, not to the whole result.
				List<PrioritizableTest> ranked = TestMinimizationTrigger
						.select(clusterTests, clusterCoverage, options.getMaxExecutionTimeMs()).stream()
						.map(test -> new PrioritizableTest(test.uniformPath(), test.partition(),
								durations.get(test.toPartitionAndPath()), test.additionallyCoveredMethods()))
						.toList();
				result.add(new PrioritizableTestCluster(cluster.getKey(), ranked));
				callback.reportProgress();
			}
			return new TestMinimizationResult(result, retainedShare(result, tests, coverage, allCovered));
		}
	}

	/** Returns the share of the methods covered by all tests that the ranked tests cover. */
	private static double retainedShare(List<PrioritizableTestCluster> clusters, List<PartitionAndPath> tests,
			List<Set<MethodId>> coverage, Set<MethodId> allCovered) {
		// Avoids dividing by zero; with no covered methods, nothing can be lost.
		if (allCovered.isEmpty()) {
			return 1;
		}
		Set<PartitionAndPath> ranked = clusters.stream().flatMap(cluster -> cluster.getTests().stream())
				.map(test -> new PartitionAndPath(test.getPartition(), test.getUniformPath()))
				.collect(Collectors.toSet());
		Set<MethodId> retained = new HashSet<>();
		for (int i = 0; i < tests.size(); i++) {
			if (ranked.contains(tests.get(i))) {
				retained.addAll(coverage.get(i));
			}
		}
		// For example, if the ranked tests execute 8 of the 10 methods the given tests execute,
		// the share is 0.8.
		return retained.size() / (double) allCovered.size();
	}

	/** Returns the cluster of the test: the first group the pattern captures of its path, else the path. */
	private static String clusterName(TestMinimizationRequestOptions options, PartitionAndPath test) {
		// Without a pattern, every test falls into the single cluster named by the empty string.
		if (options.getClusteringPattern() == null) {
			return "";
		}
		Matcher matcher = options.getClusteringPattern().matcher(test.getUniformPath());
		// matches() needs the whole path to match. With pattern "(a/b)/.*", the path "a/b/T1" goes
		// to cluster "a/b". A path that fails to match, or a pattern with no group, makes the test
		// its own cluster.
		if (matcher.matches() && matcher.groupCount() > 0) {
			return matcher.group(1);
		}
		return test.getUniformPath();
	}
}
