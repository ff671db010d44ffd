package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.PartitionAndPath;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.StorageIterator;
import org.conqat.engine.persistence.store.StorageIterators;

/**
 * The ordered test lists of the test selection jobs, by job id. Listed tests carry their rank (position, 1-based)
 * and the duration of the list up to and including them.
 */
@Index(name = PrioritizedTestListIndex.NAME, valueClasses = SelectedTest.class)
public class PrioritizedTestListIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "prioritized-test-list";

	/** The test lists by job id. */
	private final ValueIndex<ArrayList<SelectedTest>> delegate;

	/** Constructor. */
	public PrioritizedTestListIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * What a change of a test list did: tests added and removed, and the number, duration and hash of the tests now
	 * listed.
	 */
	public record TestListDeltaSummary(int addedTests, int removedTests, int totalTests, long totalDurationMs,
			String testListHash) {
	}

	/** Returns the tests of the job, ranked in their order. */
	public List<SelectedTest> getTestList(String jobId) throws StorageException {
		// Stored ranks and cumulative durations are ignored. Both are recomputed from the list
		// order on every read.
		List<SelectedTest> tests = delegate.getValue(jobId);
		List<SelectedTest> ranked = new ArrayList<>();
		long duration = 0;
		// A job without a list reads as an empty list.
		for (SelectedTest test : tests == null ? List.<SelectedTest>of() : tests) {
			duration += test.durationInMs();
			// The rank is the 1-based position. The cumulative duration runs along the list:
			// durations 100 and 250 give ranks 1 and 2, cumulative 100 and 350.
			ranked.add(new SelectedTest(test.uniformPath(), test.partition(), test.durationInMs(), ranked.size() + 1,
					duration, test.additionallyCoveredMethods(), test.additionallyCoveredRiskMethods()));
		}
		return ranked;
	}

	/** Returns an iterator over the ranked tests of the job. */
	public StorageIterator<SelectedTest, StorageException> listIterator(String jobId) throws StorageException {
		return StorageIterators.asStorageIterator(getTestList(jobId));
	}

	/** Appends the tests that the job does not list yet (by partition and path). */
	public TestListDeltaSummary appendTests(String jobId, List<SelectedTest> tests) throws StorageException {
		List<SelectedTest> list = new ArrayList<>(getTestList(jobId));
		// Identity for duplicates is partition plus path, not the whole record.
		Set<PartitionAndPath> listed = new HashSet<>(list.stream().map(SelectedTest::toPartitionAndPath).toList());
		int added = 0;
		for (SelectedTest test : tests) {
			// Set.add returns false for tests already listed, including repeats within the given
			// tests themselves. Only the first occurrence is appended.
			if (listed.add(test.toPartitionAndPath())) {
				list.add(test);
				added++;
			}
		}
		return store(jobId, list, added, 0);
	}

	/** Replaces the tests of the job. */
	public TestListDeltaSummary setTestList(String jobId, List<SelectedTest> tests) throws StorageException {
		// Every old test counts as removed and every new one as added, even when the same test is
		// in both lists.
		int removed = getTestList(jobId).size();
		return store(jobId, tests, tests.size(), removed);
	}

	/** Removes the tests of the given ranks from the job's list. */
	public TestListDeltaSummary deleteTestsWithRanking(String jobId, Set<Integer> rankings) throws StorageException {
		List<SelectedTest> list = new ArrayList<>(getTestList(jobId));
		int before = list.size();
		// Ranks refer to positions as last read. The remaining tests close the gaps and get new
		// ranks on the next read.
		list.removeIf(test -> rankings.contains(test.rank()));
		return store(jobId, list, 0, before - list.size());
	}

	/** Removes all tests of the job. */
	public void clearRankingResult(String jobId) throws StorageException {
		delegate.removeValue(jobId);
	}

	private TestListDeltaSummary store(String jobId, List<SelectedTest> tests, int added, int removed)
			throws StorageException {
		// A copy is stored, so later changes to the caller's list are not written.
		delegate.setValue(jobId, new ArrayList<>(tests));
		// This counts the stored durations as given, not recomputed ones.
		long duration = tests.stream().mapToLong(SelectedTest::durationInMs).sum();
		// The hash covers partition and path in list order: reordering the tests changes it, while
		// durations and ranks do not affect it.
		String hash = Integer.toHexString(tests.stream().map(SelectedTest::toPartitionAndPath).toList().hashCode());
		return new TestListDeltaSummary(added, removed, tests.size(), duration, hash);
	}
}
