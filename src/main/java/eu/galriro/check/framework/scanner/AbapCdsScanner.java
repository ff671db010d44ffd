package eu.galriro.check.framework.scanner;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Scanner for ABAP CDS sources (data definitions, access controls, metadata extensions, service and behavior
 * definitions; see {@link BraceScannerBase}). Words are matched case-insensitively; those with a token type of their
 * own are keywords, all others (e.g. "define", "view", "master") identifiers. Names may start with '$'
 * ("$projection") or a namespace ("/dmo/i_travel"). Strings in single quotes are string literals; an enumeration
 * value ("#CHECK") is one identifier. Line breaks are no tokens.
 */
class AbapCdsScanner extends BraceScannerBase {

	/** The keywords with an own token type, and the words of literals. */
	private static final Map<String, ETokenType> WORDS = words(List.of(ETokenType.ALIAS, ETokenType.AND,
			ETokenType.AS, ETokenType.AUTHORIZATION, ETokenType.CASE, ETokenType.CLASS, ETokenType.ELSE,
			ETokenType.ENTITY, ETokenType.EXPOSE, ETokenType.FROM, ETokenType.GRANT, ETokenType.IMPLEMENTATION,
			ETokenType.IN, ETokenType.NOT, ETokenType.ON, ETokenType.OR, ETokenType.SELECT, ETokenType.THEN,
			ETokenType.WHEN, ETokenType.WHERE, ETokenType.WITH), "null");

	/** Constructor. */
	AbapCdsScanner(String text, String originId) {
		// "<>" is the only extra operator. The false flag means line breaks produce no EOL tokens.
		super(text, ELanguage.ABAP_CDS, originId, WORDS, Map.of("<>", ETokenType.NOTEQ), false);
	}

	@Override
	protected boolean scanLiteral(char c) {
		if (c == '\'') {
			// Single-line, without backslash escapes or interpolations; an unclosed string ends at
			// the line end.
			scanString(1, "'", false, true, false, ETokenType.STRING_LITERAL, ETokenType.UNTERMINATED_STRING_LITERAL);
		} else if (c == '#' && isIdentifierStart(charAt(position + 1))) {
			// The '#' is part of the identifier token. Without a following identifier start, '#'
			// is left to the operators.
			addToken(ETokenType.IDENTIFIER, identifierEnd(position + 1));
		} else if (c == '/' && isIdentifierPart(charAt(position + 1))) {
			int namespaceEnd = identifierEnd(position + 1);
			if (charAt(namespaceEnd) != '/' || !isIdentifierStart(charAt(namespaceEnd + 1))) {
				// No token has been added on this path, so returning false lets "/" be scanned as
				// an operator.
				return false;
			}
			addToken(ETokenType.IDENTIFIER, identifierEnd(namespaceEnd + 1));
		} else {
			return false;
		}
		return true;
	}

	@Override
	protected boolean isWordStart(char c) {
		// '$' may start a word, so "$projection" is one token.
		return c == '$' || isIdentifierStart(c);
	}

	@Override
	protected String wordKey(String word) {
		// Lower-casing makes lookups case-insensitive, so all keys in WORDS must be lower case.
		return word.toLowerCase(Locale.ROOT);
	}
}
