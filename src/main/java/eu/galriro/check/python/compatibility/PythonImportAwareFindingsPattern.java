package eu.galriro.check.python.compatibility;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.RegexPattern;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.conqat.lib.commons.collections.UnmodifiableSet;

/**
 * Finding pattern which will not be matched if the import statement was found
 * 
 */
public class PythonImportAwareFindingsPattern {

	/** Pattern */
	private final TokenPattern pattern;

	/** Import which must be given to avoid finding */
	private final String importStatement;

	/** Provides finding messages */
	private final Function<List<IToken>, String> findingMessageProvider;

	/** Creates a pattern with specific finding message */
	public PythonImportAwareFindingsPattern(TokenPattern pattern, String importStatement, String findingsMessage) {
		// The fixed message ignores the matched tokens.
		this(pattern, importStatement, token -> findingsMessage);
	}

	/**
	 * Creates a pattern with specific finding message which matches the provided
	 * text
	 */
	public PythonImportAwareFindingsPattern(String tokenText, String importStatement, String findingsMessage) {
		// The text is used as a regex anchored at both ends, so it must equal the whole token
		// text. For example, "long" does not match "longer". Regex metacharacters in the text are
		// interpreted, not taken literally.
		this(new TokenPattern().sequence(new RegexPattern("^" + tokenText + "$")).group(0), importStatement,
				findingsMessage);
	}

	/** Creates a pattern with custom finding message provider */
	public PythonImportAwareFindingsPattern(TokenPattern pattern, String importStatement,
			Function<List<IToken>, String> findingMessageProvider) {
		this.pattern = pattern;
		this.importStatement = importStatement;
		this.findingMessageProvider = findingMessageProvider;
	}

	/** Returns all matches in the given token sequence */
	public List<TokenPatternMatch> getMatches(List<IToken> tokens, UnmodifiableSet<String> imports) {
		// check if the import is provided.. if so, we do not find anything here
		if (imports.contains(importStatement)) {
			// The configured import anywhere in the file suppresses every match of this pattern.
			return Collections.emptyList();
		}

		// Returns every match in the given list, not just the first.
		return pattern.findAll(tokens);
	}

	/** Returns findings message for the given match */
	public String getFindingsMessage(List<IToken> tokens) {
		return findingMessageProvider.apply(tokens);
	}
}
