package com.melnevo.core.analysis.configuration.model;

import com.melnevo.index.configuration.tools.message.SonarLintMessageManager;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

/** The external analysis tools whose findings an analysis profile can include. */
public enum EAnalysisTool {

	/** SonarLint rules. */
	SONAR_LINT,

	/** StyleCop rules for C#. */
	STYLECOP,

	/** Security Code Scan rules for C#. */
	SECURITY_CODE_SCAN,

	/** Cppcheck for C and C++. */
	CPPCHECK,

	/** golangci-lint for Go. */
	GOLANGCI_LINT,

	/** The premium edition of Cppcheck. */
	CPPCHECK_PREMIUM,

	/** ESLint rules for JavaScript and TypeScript. */
	ESLINT,

	/** Clang-Tidy checks for C, C++ and Objective-C. */
	CLANG_TIDY,

	/** RA&Euml;X, which runs the SonarLint and StyleCop rules on C# code. */
	RAEX;

	/**
	 * Returns whether this server knows the tool's rules for one of the languages: it knows the SonarLint rules of
	 * {@link SonarLintMessageManager} and no rules of the other tools.
	 */
	public boolean isAvailableAndSupportsOneOf(Set<ELanguage> languages) {
		// Only SONAR_LINT can return true. It does so when at least one known SonarLint rule
		// belongs to one of the languages, and an empty set gives false. The rules are read again
		// on every call.
		return this == SONAR_LINT && SonarLintMessageManager.getInstance().getRules().stream()
				.anyMatch(rule -> languages.contains(SonarLintMessageManager.getRuleLanguage(rule.checkId)));
	}
}
