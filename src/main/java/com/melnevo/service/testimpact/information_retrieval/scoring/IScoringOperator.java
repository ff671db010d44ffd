package com.melnevo.service.testimpact.information_retrieval.scoring;

import com.melnevo.index.tests.information_retrieval.data.Term;

import java.util.SequencedMap;

import org.conqat.lib.commons.collections.CounterSet;
import org.conqat.lib.commons.uniformpath.UniformPath;

/** Rates documents (test implementations) against a query by their bags of terms. */
public interface IScoringOperator {

	/** Returns the score of the document with the bag of terms for the query's bag of terms. */
	double score(UniformPath document, CounterSet<Term> queryTerms, CounterSet<Term> documentTerms);

	/**
	 * Returns the terms that contributed most to the last score with their contributions, highest first (empty unless
	 * the operator was asked to provide them).
	 */
	SequencedMap<Term, Double> getTopContributingTerms();
}
