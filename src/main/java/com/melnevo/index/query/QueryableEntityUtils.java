package com.melnevo.index.query;

import com.melnevo.core.user.User;
import com.melnevo.index.issues.IssueHistoryIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.conqat.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Runs queries over queryable entities. An issue query is conditions {@code id = "<issue id>"} joined by {@code OR};
 * it selects the issues of the index with these ids.
 */
public final class QueryableEntityUtils {

	/** One condition of an issue query. */
	private static final Pattern CONDITION = Pattern.compile("\\s*id\\s*=\\s*\"([^\"]*)\"\\s*");

	private QueryableEntityUtils() {
	}

	/**
	 * Where a query runs: the project and global storage, the user, the kind of entities and the state of the project.
	 *
	 * @param projectStorageSystem the project's storage
	 * @param globalStorageSystem the global storage
	 * @param user the user who queries
	 * @param queryType the kind of entities
	 * @param historyAccessOption the state of the project
	 */
	public record QueryContext(ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem,
			User user, StoredQueryIndex.EStoredQueryType queryType, HistoryAccessOption historyAccessOption) {

		/** Returns the context at the state of the history access option. */
		public static QueryContext ofTimestamp(ProjectStorageSystem projectStorageSystem,
				GlobalStorageSystem globalStorageSystem, User user, StoredQueryIndex.EStoredQueryType queryType,
				HistoryAccessOption historyAccessOption) {
			return new QueryContext(projectStorageSystem, globalStorageSystem, user, queryType, historyAccessOption);
		}
	}

	/** Returns the internal ids of the issues that the query selects; an empty query selects none. */
	public static List<String> performQueryWithEmptyHandling(String query, IssueHistoryIndex issueHistoryIndex,
			QueryContext context) throws StorageException, QueryParsingException, QueryCompilationException {
		// A null or blank query returns at once, without reading the index.
		if (query == null || query.isBlank()) {
			return List.of();
		}
		List<String> ids = new ArrayList<>();
		// Conditions are split on OR in any case with whitespace around it. For example, id =
		// "A-1" or id="B-2" yields the ids A-1 and B-2.
		for (String condition : query.split("(?i)\\s+OR\\s+")) {
			Matcher matcher = CONDITION.matcher(condition);
			// matches() needs the whole condition to fit the pattern, so any other form fails the
			// entire query, not just that condition.
			if (!matcher.matches()) {
				throw new QueryParsingException("Invalid issue condition '" + condition.strip() + "'");
			}
			ids.add(matcher.group(1));
		}
		// The result keeps the index's order, not the query's. Ids unknown to the index are
		// dropped, and an id named twice still appears once.
		return issueHistoryIndex.getAllIssueIds().stream().filter(ids::contains).toList();
	}
}
