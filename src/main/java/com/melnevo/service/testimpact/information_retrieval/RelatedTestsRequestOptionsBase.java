package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.service.testimpact.information_retrieval.scoring.EScoringOperator;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;

/** The options of every related-test search: which tests are ranked, at which commit, and how. */
public class RelatedTestsRequestOptionsBase {

	/** The commit at which the tests and their implementations are read ({@code null}: head of the default branch). */
	@QueryParam("end")
	@Parameter(description = "The commit at which the tests are read ([branch:]timestamp, default: now).")
	public UnresolvedCommitDescriptor endCommit;

	/** The test query that selects the tests to rank (empty: all tests). */
	@QueryParam("query")
	@Parameter(description = "The test query that selects the tests to rank (empty: all).")
	public String query;

	/** The maximum number of tests answered. */
	@QueryParam("limit")
	@DefaultValue("100")
	@Parameter(description = "The maximum number of tests answered.")
	public int limit = 100;

	/** The scoring operator. */
	@QueryParam("scoring-operator")
	@DefaultValue("BM25")
	@Parameter(description = "The scoring operator that rates a test implementation's terms against the query's.")
	public EScoringOperator scoringOperator = EScoringOperator.BM25;

	/** Whether each test's explanation names the terms that contributed most to its score. */
	@QueryParam("provide-top-contributing-terms")
	@Parameter(description = "Whether each test's explanation names the terms that contributed most to its score.")
	public boolean provideTopContributingTerms;
}
