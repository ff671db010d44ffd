package com.melnevo.index.structure;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.Set;

/**
 * Computes the cyclomatic complexity of methods: one plus the number of decision points (conditions, loops, cases,
 * catch clauses, short-circuit and conditional operators) among the method's tokens.
 */
public final class CyclomaticComplexityAnalyzer {

	/** The tokens that add a path through the code. */
	private static final Set<ETokenType> DECISION_TOKENS = EnumSet.of(ETokenType.IF, ETokenType.FOR,
			ETokenType.WHILE, ETokenType.CASE, ETokenType.CATCH, ETokenType.ANDAND, ETokenType.OROR,
			ETokenType.QUESTION);

	private CyclomaticComplexityAnalyzer() {
	}

	/** Returns the cyclomatic complexity of the method entity. */
	public static int computeComplexityForMethod(ShallowEntity method) {
		// Each decision token adds one, e.g. a method with one if whose condition contains one &&
		// scores 3. else and default add nothing, and a method without decisions scores 1.
		return 1 + (int) method.includedTokens().stream().filter(token -> DECISION_TOKENS.contains(token.getType()))
				.count();
	}
}
