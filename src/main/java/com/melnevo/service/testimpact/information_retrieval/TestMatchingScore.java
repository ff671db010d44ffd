package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.index.testimpact.suggestion.change_based.TestScoringDetails;

import java.io.Serializable;

import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * A test implementation's score for a query.
 *
 * @param uniformPath the test implementation ({@code <file>/<method>})
 * @param score the score
 * @param matchExplanation the terms that contributed most to the score with their contributions
 */
public record TestMatchingScore(UniformPath uniformPath, double score, String matchExplanation)
		implements TestScoringDetails, Serializable {

	@Override
	public UniformPath getTestImplementation() {
		// Exposes the record's path through the TestScoringDetails accessor, so a score can stand
		// wherever scoring details are expected.
		return uniformPath;
	}
}
