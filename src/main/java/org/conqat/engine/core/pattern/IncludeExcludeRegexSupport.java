package org.conqat.engine.core.pattern;

/** Include and exclude patterns given as regular expressions. */
public class IncludeExcludeRegexSupport extends IncludeExcludePatternSupportBase {

	/** Creates a support without patterns, which includes everything. */
	public IncludeExcludeRegexSupport() {
		// With both lists empty, isIncluded returns true for every string.
		super(new PatternList(), new PatternList());
	}
}
