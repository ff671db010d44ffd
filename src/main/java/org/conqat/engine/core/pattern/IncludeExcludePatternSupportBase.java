package org.conqat.engine.core.pattern;

/**
 * Decides whether a string (e.g. a path or branch name) is included, given include and exclude patterns: it is
 * included if no include patterns are given or one of them matches it, and no exclude pattern matches it. Patterns
 * must match the whole string.
 */
public abstract class IncludeExcludePatternSupportBase {

	/** The include patterns; if empty, everything not excluded is included. */
	private final PatternList includePatterns;

	/** The exclude patterns. */
	private final PatternList excludePatterns;

	/** Constructor. */
	protected IncludeExcludePatternSupportBase(PatternList includePatterns, PatternList excludePatterns) {
		this.includePatterns = includePatterns;
		this.excludePatterns = excludePatterns;
	}

	/** Returns whether the given string is included. */
	public boolean isIncluded(String string) {
		// Exclusion wins: with includes ".*\.java" and excludes ".*Test\.java", "FooTest.java" is
		// excluded. Empty includes accept every string not excluded.
		return (includePatterns.isEmpty() || includePatterns.matchesAny(string))
				&& !excludePatterns.matchesAny(string);
	}
}
