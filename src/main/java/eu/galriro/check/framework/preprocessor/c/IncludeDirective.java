package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An #include, #include_next or #import directive with the name of the included file as written: in angle brackets
 * (a system include) or in quotes.
 */
public class IncludeDirective {

	/** Matches an include directive whose name is written directly (not through a macro). */
	private static final Pattern INCLUDE_PATTERN = Pattern
			.compile("#\\s*(include_next|include|import)\\s*(<[^>\\r\\n]*>|\"[^\"\\r\\n]*\")");

	/** The path of the included file as written, without brackets or quotes. */
	private final String includedFilePath;

	/** Whether the name is written in angle brackets. */
	private final boolean systemInclude;

	/** Whether this is an #include_next directive. */
	private final boolean includeNext;

	/** Whether this is an (Objective-C) #import directive. */
	private final boolean isImport;

	private IncludeDirective(String includedName, boolean includeNext, boolean isImport) {
		// The first and last characters are taken as the delimiters, so "<stdio.h>" gives the
		// system include "stdio.h" and "\"a.h\"" gives "a.h". A name with neither delimiter is
		// kept unchanged and is not a system include.
		this.systemInclude = includedName.startsWith("<");
		if (systemInclude || includedName.startsWith("\"")) {
			includedName = includedName.substring(1, includedName.length() - 1);
		}
		this.includedFilePath = includedName;
		this.includeNext = includeNext;
		this.isImport = isImport;
	}

	/**
	 * Parses a preprocessor directive token. Returns an empty optional if it is no include directive or the included
	 * name is given by a macro.
	 */
	public static Optional<IncludeDirective> createFromToken(IToken token) {
		Matcher matcher = INCLUDE_PATTERN.matcher(token.getText());
		// lookingAt anchors the match only at the start. Text after the name, such as a trailing
		// comment, is ignored, while text that does not begin with "#" never matches. A macro in
		// place of the bracketed or quoted name also fails here.
		if (!matcher.lookingAt()) {
			return Optional.empty();
		}
		// Group 2 still holds the brackets or quotes, which the constructor strips.
		return Optional.of(new IncludeDirective(matcher.group(2), matcher.group(1).equals("include_next"),
				matcher.group(1).equals("import")));
	}

	/** Creates an #include directive for the included name ("&lt;name&gt;" or "\"name\"", plain text as quoted). */
	public static IncludeDirective createIncludeDirective(String includedName) {
		return new IncludeDirective(includedName, false, false);
	}

	/** Creates an #include_next directive for the included name (written as for an #include). */
	public static IncludeDirective createIncludeNextDirective(String includedName) {
		return new IncludeDirective(includedName, true, false);
	}

	/** Returns the path of the included file as written, without brackets or quotes. */
	public String getIncludedFilePath() {
		return includedFilePath;
	}

	/** Returns whether this is an (Objective-C) #import directive. */
	public boolean isImport() {
		return isImport;
	}

	/** Returns whether the name is written in angle brackets. */
	boolean isSystemInclude() {
		return systemInclude;
	}

	/** Returns whether this is an #include_next directive. */
	boolean isIncludeNext() {
		return includeNext;
	}
}
