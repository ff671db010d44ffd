package org.conqat.engine.core.pattern;

import java.util.List;

import org.conqat.lib.commons.filesystem.AntPatternUtils;

/** Include and exclude patterns given as (case-sensitive) Ant patterns over uniform paths, e.g. {@code **}{@code /*.java}. */
public class IncludeExcludeAntPatternSupport extends IncludeExcludePatternSupportBase {

	/** Constructor. */
	public IncludeExcludeAntPatternSupport(List<String> includePatterns, List<String> excludePatterns) {
		// An empty list leaves the include side open, so empty include patterns include every path
		// not excluded.
		super(convert(includePatterns), convert(excludePatterns));
	}

	/**
	 * Converts each Ant pattern into one regex, keeping the input order.
	 */
	private static PatternList convert(List<String> antPatterns) {
		PatternList patterns = new PatternList();
		for (String antPattern : antPatterns) {
			patterns.add(AntPatternUtils.convertPattern(antPattern, false));
		}
		return patterns;
	}
}
