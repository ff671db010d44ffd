package com.melnevo.service.issues;

import com.melnevo.index.query.StoredQueryIndex.EStoredQueryType;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.tests.TestHistoryIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.engine.sourcecode.coverage.TestUniformPathUtils;

/**
 * Base of the services that select entities with a query. A test query is empty (all tests) or conditions joined by
 * {@code AND}, each {@code <field> = "<value>"} (equal) or {@code <field> ~ "<regular expression>"} (the whole value
 * matches) on the fields {@code uniformPath} (the test's name, its path without the test execution marker) and
 * {@code partition} (one of the partitions it ran in).
 */
public abstract class QueryServiceBase extends ApiBase {

	/** One condition of a query. */
	private static final Pattern CONDITION = Pattern.compile("\\s*(\\w+)\\s*([=~])\\s*\"([^\"]*)\"\\s*");

	/**
	 * Returns the test execution paths of the tests of the index (opened at the history access option) that the query
	 * selects; a query that cannot be processed is answered with 400.
	 */
	protected List<String> performQueryWithErrorHandling(String query, TestHistoryIndex testHistoryIndex,
			HistoryAccessOption historyAccessOption, EStoredQueryType queryType, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		List<Predicate<TestHistoryEntry>> conditions = new ArrayList<>();
		if (query != null && !query.isBlank()) {
			for (String condition : query.split("(?i)\\s+AND\\s+")) {
				conditions.add(parseCondition(condition));
			}
		}
		return testHistoryIndex.getAllEntries().stream().filter(entry -> conditions.stream()
				.allMatch(condition -> condition.test(entry))).map(TestHistoryEntry::getUniformPath).toList();
	}

	/** Parses one condition of a test query. */
	private static Predicate<TestHistoryEntry> parseCondition(String condition) {
		Matcher matcher = CONDITION.matcher(condition);
		if (!matcher.matches()) {
			throw new BadRequestException("Could not process query: invalid condition '" + condition.strip() + "'");
		}
		Predicate<String> valueMatches;
		if (matcher.group(2).equals("=")) {
			valueMatches = matcher.group(3)::equals;
		} else {
			try {
				valueMatches = Pattern.compile(matcher.group(3)).asMatchPredicate();
			} catch (PatternSyntaxException e) {
				throw new BadRequestException("Could not process query: " + e.getMessage());
			}
		}
		return switch (matcher.group(1)) {
			case "uniformPath" -> entry -> valueMatches
					.test(TestUniformPathUtils.convertCoverageUnitPathToTestName(entry.getUniformPath()));
			case "partition" -> entry -> entry.getPartitions().stream().anyMatch(valueMatches);
			default -> throw new BadRequestException("Could not process query: unknown field " + matcher.group(1));
		};
	}
}
