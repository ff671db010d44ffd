package com.melnevo.index.testimpact.suggestion;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/**
 * The options of an embedding-clustering test suggestion job: a change-independent job with the number of clusters
 * the tests are grouped into.
 */
public class EmbeddingClusteringSuggestionJobOptions extends ChangeIndependentSuggestionJobOptions {

	/**
	 * This covers only the fields of this subclass; the superclass part keeps its own
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = 1;

	/** The number of clusters (-1: automatic). */
	@QueryParam("hac-target-cluster-count")
	@DefaultValue("-1")
	@Parameter(description = "The number of test clusters (-1: automatic).")
	private int hacTargetClusterCount = -1;

	/** Returns the number of clusters (-1: automatic). */
	public int getHacTargetClusterCount() {
		// -1 is also the value when the query parameter is absent.
		return hacTargetClusterCount;
	}
}
