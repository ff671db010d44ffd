package com.melnevo.index.query;

/** The queries that users store, by the kind of entities they select. */
public class StoredQueryIndex {

	/** The kinds of entities that queries select. */
	public enum EStoredQueryType {

		/** Issues. */
		ISSUE,

		/** Tests (test executions). */
		TEST
	}
}
