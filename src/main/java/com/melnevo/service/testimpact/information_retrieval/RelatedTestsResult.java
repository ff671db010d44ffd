package com.melnevo.service.testimpact.information_retrieval;

import java.util.List;
import java.util.Set;

/**
 * The tests related to a code delta or text.
 *
 * @param matchingTestImplementations the best-ranked test implementations, highest score first
 * @param matchingTestsWithoutCovering the number of all test implementations with a positive score
 * @param queryTerms the words searched for
 */
public record RelatedTestsResult(List<TestMatchingScore> matchingTestImplementations,
		int matchingTestsWithoutCovering, Set<String> queryTerms) {
}
