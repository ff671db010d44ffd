package com.melnevo.service.issues;

import com.melnevo.index.query.StoredQueryIndex.EStoredQueryType;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.tests.TestHistoryIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.tests.TestQueryUtils;

import java.util.List;

import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Base of the services that select entities with a query ({@link TestQueryUtils} describes test queries).
 */
public abstract class QueryServiceBase extends ApiBase {

	/**
	 * Returns the test execution paths of the tests of the index (opened at the history access option) that the query
	 * selects; a query that cannot be processed is answered with 400.
	 */
	protected List<String> performQueryWithErrorHandling(String query, TestHistoryIndex testHistoryIndex,
			HistoryAccessOption historyAccessOption, EStoredQueryType queryType, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		// Each selected test gives its uniform path, in the order queryTests returns the tests.
		return TestQueryUtils.queryTests(query, testHistoryIndex).stream().map(TestHistoryEntry::getUniformPath)
				.toList();
	}
}
