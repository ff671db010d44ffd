package eu.galriro.check.framework.scanner;

import java.util.HashMap;
import java.util.Map;

/**
 * Scanner for the SQL dialects ESQL, T-SQL and SAP HANA SQLScript. They share the comments, literals, operators and
 * most words of {@link PlsqlScanner}, and differ in these words: "ELSEIF" (not "ELSIF") is {@link ETokenType#ELSEIF},
 * "INOUT" is {@link ETokenType#INOUT} and "THROW" {@link ETokenType#THROW}; the loop exits are
 * {@link ETokenType#BREAK} and {@link ETokenType#CONTINUE} (ESQL's "LEAVE" and "ITERATE", T-SQL's and SQLScript's
 * "BREAK" and "CONTINUE"; ESQL's "CONTINUE" of handlers is an identifier); "RAISE" is no keyword. In T-SQL, "[...]" is a quoted name, and variables and temporary
 * tables ("@x", "@@ROWCOUNT", "#t") are single identifiers.
 */
class SqlDialectScanner extends PlsqlScanner {

	/** The words of ESQL and SQLScript, by their lower-case text. */
	private static final Map<String, ETokenType> ESQL_WORDS = dialectWords(Map.of("elseif", ETokenType.ELSEIF,
			"inout", ETokenType.INOUT, "throw", ETokenType.THROW, "leave", ETokenType.BREAK, "iterate",
			ETokenType.CONTINUE, "continue", ETokenType.IDENTIFIER));

	/** The words of SQLScript, by their lower-case text. */
	private static final Map<String, ETokenType> SQLSCRIPT_WORDS = dialectWords(Map.of("elseif", ETokenType.ELSEIF,
			"inout", ETokenType.INOUT, "break", ETokenType.BREAK));

	/** The words of T-SQL, by their lower-case text. */
	private static final Map<String, ETokenType> TSQL_WORDS = dialectWords(Map.of("throw", ETokenType.THROW, "break",
			ETokenType.BREAK));

	/** Whether the language is T-SQL. */
	private final boolean tsql;

	/** Constructor. */
	SqlDialectScanner(String text, ELanguage language, String originId) {
		// The word table is chosen inside the super call because the base scanner receives it in
		// its constructor. Every language other than ESQL and SQLSCRIPT gets the T-SQL words.
		super(text, language, originId, switch (language) {
		case ESQL -> ESQL_WORDS;
		case SQLSCRIPT -> SQLSCRIPT_WORDS;
		default -> TSQL_WORDS;
		});
		// Only T-SQL gets the bracket names and the "@" and "#" identifiers in scanNext.
		tsql = language == ELanguage.TSQL;
	}

	/** Returns the words of PL/SQL without "ELSIF" and "RAISE", with the given words of a dialect. */
	private static Map<String, ETokenType> dialectWords(Map<String, ETokenType> dialect) {
		// Works on a copy, so the PL/SQL table itself keeps "elsif" and "raise".
		Map<String, ETokenType> words = new HashMap<>(WORDS);
		words.remove("elsif");
		words.remove("raise");
		// The dialect entries are added last, so they override PL/SQL ones; e.g. "continue"
		// becomes an identifier in ESQL.
		words.putAll(dialect);
		return words;
	}

	@Override
	protected void scanNext() {
		char c = text.charAt(position);
		if (tsql && c == '[') {
			// The search for "]" runs to the text end, across lines. "[Order Details]" is one
			// identifier, while a "[" with no later "]" is a single illegal character.
			int end = text.indexOf(']', position);
			addToken(end < 0 ? ETokenType.ILLEGAL_CHARACTER : ETokenType.IDENTIFIER, end < 0 ? position + 1 : end + 1);
		} else if (tsql && (c == '@' || c == '#') && wordEnd(position + 1) > position + 1) {
			addToken(ETokenType.IDENTIFIER, wordEnd(position + 1));
		} else if (tsql && lookingAt("@@") && wordEnd(position + 2) > position + 2) {
			addToken(ETokenType.IDENTIFIER, wordEnd(position + 2));
		} else {
			super.scanNext();
		}
	}
}
