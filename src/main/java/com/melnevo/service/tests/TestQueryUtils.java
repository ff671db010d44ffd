package com.melnevo.service.tests;

import com.melnevo.core.index.IStorageInfo;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.tests.TestHistoryIndex;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.engine.sourcecode.coverage.TestUniformPathUtils;

/**
 * Selects tests with a test query: empty (all tests) or conditions joined by {@code AND}, each
 * {@code <field> = "<value>"} (equal) or {@code <field> ~ "<regular expression>"} (the whole value matches) on the
 * fields {@code uniformPath} (the test's name, its path without the test execution marker) and {@code partition} (one
 * of the partitions it ran in). A query that cannot be processed is answered with 400.
 */
public final class TestQueryUtils {

	/** One condition of a query. */
	private static final Pattern CONDITION = Pattern.compile("\\s*(\\w+)\\s*([=~])\\s*\"([^\"]*)\"\\s*");

	private TestQueryUtils() {
	}

	/**
	 * Returns the tests at the commit that the query selects, if {@code onlyWithCoverage} only those with testwise
	 * coverage. Each reported test is its own execution unit, so {@code resolveExecutionUnits} changes nothing.
	 */
	public static List<TestHistoryEntry> getTestHistoryEntries(String query, boolean onlyWithCoverage,
			boolean resolveExecutionUnits, CommitDescriptor commit, IStorageInfo serviceInfo)
			throws StorageException {
		// Both indexes are read at the same commit, so the coverage set belongs to the same state
		// as the test list.
		HistoryAccessOption atCommit = HistoryAccessOption.readCommit(commit);
		List<TestHistoryEntry> tests = queryTests(query,
				serviceInfo.getProjectStorageSystem().openProjectIndex(TestHistoryIndex.class, atCommit));
		if (!onlyWithCoverage) {
			return tests;
		}
		Set<String> covered = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(CoverageUnitToMethodsMapIndex.class, atCommit).getTestPathsWithCoverage();
		// Keeps the query's order and compares the stored uniform path, not the converted test
		// name used by the query.
		return tests.stream().filter(test -> covered.contains(test.getUniformPath())).toList();
	}

	/** Returns the tests of the index that the query selects. */
	public static List<TestHistoryEntry> queryTests(String query, TestHistoryIndex testHistoryIndex)
			throws StorageException {
		List<Predicate<TestHistoryEntry>> conditions = new ArrayList<>();
		// A null or blank query leaves no conditions, and allMatch over none is true, so every
		// entry is returned.
		if (query != null && !query.isBlank()) {
			// The keyword matches in any case but needs whitespace on both sides, e.g. 'partition
			// = "a" and uniformPath ~ ".*Test"' gives two conditions.
			for (String condition : query.split("(?i)\\s+AND\\s+")) {
				conditions.add(parseCondition(condition));
			}
		}
		return testHistoryIndex.getAllEntries().stream()
				.filter(entry -> conditions.stream().allMatch(condition -> condition.test(entry))).toList();
	}

	/** Parses one condition of a test query. */
	private static Predicate<TestHistoryEntry> parseCondition(String condition) {
		Matcher matcher = CONDITION.matcher(condition);
		// The whole condition must match, so a value can never contain a double quote.
		if (!matcher.matches()) {
			throw new BadRequestException("Could not process query: invalid condition '" + condition.strip() + "'");
		}
		Predicate<String> valueMatches;
		if (matcher.group(2).equals("=")) {
			// Exact, case-sensitive comparison.
			valueMatches = matcher.group(3)::equals;
		} else {
			try {
				// Compiled once per condition, not per entry. The whole value must match: ".*Test"
				// matches "a/FooTest", "Test" alone does not.
				valueMatches = Pattern.compile(matcher.group(3)).asMatchPredicate();
			} catch (PatternSyntaxException e) {
				throw new BadRequestException("Could not process query: " + e.getMessage());
			}
		}
		// Field names are case-sensitive and checked only after the value, so an invalid regular
		// expression is reported before an unknown field.
		return switch (matcher.group(1)) {
			case "uniformPath" -> entry -> valueMatches
					.test(TestUniformPathUtils.convertCoverageUnitPathToTestName(entry.getUniformPath()));
			// An entry without partitions never matches a partition condition.
			case "partition" -> entry -> entry.getPartitions().stream().anyMatch(valueMatches);
			default -> throw new BadRequestException("Could not process query: unknown field " + matcher.group(1));
		};
	}
}
