package org.conqat.engine.core.pattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

/** A list of regular expressions that can be matched against strings as a whole. */
public class PatternList extends ArrayList<Pattern> {

	/**
	 * Needed because ArrayList is serializable.
	 */
	private static final long serialVersionUID = 1L;

	/** Creates an empty list. */
	public PatternList() {
		super();
	}

	/** Creates a list of the given patterns. */
	public PatternList(Collection<? extends Pattern> patterns) {
		super(patterns);
	}

	/** Returns whether any pattern matches the whole string. An empty list matches nothing. */
	public boolean matchesAny(String string) {
		// matches() requires the whole string, so "a.c" matches "abc" but not "xabc".
		return stream().anyMatch(pattern -> pattern.matcher(string).matches());
	}

	/** Returns whether any pattern is found anywhere in the string. An empty list finds nothing. */
	public boolean findsAnyIn(String string) {
		// find() accepts a match anywhere, so "a.c" is found in "xabcx".
		return stream().anyMatch(pattern -> pattern.matcher(string).find());
	}
}
