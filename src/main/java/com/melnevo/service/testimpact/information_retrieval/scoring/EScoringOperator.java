package com.melnevo.service.testimpact.information_retrieval.scoring;

/** How a test implementation's terms are rated against the query's (see {@link ScoringOperatorFactory}). */
public enum EScoringOperator {

	/** Okapi BM25: term frequencies saturate and are normalised by the document length. */
	BM25,

	/** Term frequency times inverse document frequency. */
	TF_IDF
}
