package eu.galriro.check.framework.scanner;

import java.util.List;
import java.util.Map;

/**
 * Scanner for Kotlin source code (see {@link BraceScannerBase}). Line breaks outside parentheses and brackets are
 * {@link ETokenType#EOL} tokens, since a line break may end a statement. Block comments nest. Strings in double
 * quotes and raw strings in triple quotes (which may span lines), each with their "${ ... }" templates, are string
 * literals; characters in single quotes are character literals; a name in backticks is an identifier. "?." is
 * {@link ETokenType#SAFECALL_OPERATOR}, "?:" {@link ETokenType#ELVIS}, "!!" {@link ETokenType#DOUBLE_EXCLAMATION},
 * "::" {@link ETokenType#DOUBLE_COLON} and the range operators ".." and "..&lt;" are {@link ETokenType#ELLIPSIS}. The
 * hard keywords with an own token type (and "catch", "finally", "import") are keywords; "fun", "object", "typealias"
 * and the modifiers (soft keywords) stay identifiers.
 */
class KotlinScanner extends BraceScannerBase {

	/** The keywords with an own token type, and the words of literals. */
	private static final Map<String, ETokenType> WORDS = words(List.of(ETokenType.AS, ETokenType.BREAK,
			ETokenType.CATCH, ETokenType.CLASS, ETokenType.CONTINUE, ETokenType.DO, ETokenType.ELSE,
			ETokenType.FINALLY, ETokenType.FOR, ETokenType.IF, ETokenType.IMPORT, ETokenType.IN,
			ETokenType.INTERFACE, ETokenType.IS, ETokenType.PACKAGE, ETokenType.RETURN, ETokenType.SUPER,
			ETokenType.THIS, ETokenType.THROW, ETokenType.TRY, ETokenType.VAL, ETokenType.VAR, ETokenType.WHEN,
			ETokenType.WHILE), "null");

	/** The operators of Kotlin besides the common ones. */
	private static final Map<String, ETokenType> OPERATORS = Map.of("===", ETokenType.EQEQEQ, "!==",
			ETokenType.NOTEQEQ, "->", ETokenType.ARROW, "?.", ETokenType.SAFECALL_OPERATOR, "?:", ETokenType.ELVIS,
			"!!", ETokenType.DOUBLE_EXCLAMATION, "::", ETokenType.DOUBLE_COLON, "..", ETokenType.ELLIPSIS, "..<",
			ETokenType.ELLIPSIS);

	/** Constructor. */
	KotlinScanner(String text, String originId) {
		// The last argument turns line breaks into EOL tokens, as the class comment describes;
		// PhpScanner passes false and gets none.
		super(text, ELanguage.KOTLIN, originId, WORDS, OPERATORS, true);
	}

	@Override
	protected int blockCommentEnd() {
		return nestedBlockCommentEnd();
	}

	@Override
	protected boolean scanLiteral(char c) {
		// The triple quote is tested first. Otherwise a raw string would scan as the empty string
		// "" followed by a stray quote.
		if (lookingAt("\"\"\"")) {
			// The opening delimiter is 3 characters long, and the literal ends at the next triple
			// quote, even on a later line.
			scanString(3, "\"\"\"", false, false, true, ETokenType.STRING_LITERAL,
					ETokenType.UNTERMINATED_STRING_LITERAL);
		} else if (c == '"') {
			scanString(1, "\"", true, true, true, ETokenType.STRING_LITERAL, ETokenType.UNTERMINATED_STRING_LITERAL);
		} else if (c == '\'') {
			scanQuotedWithEscapes('\'', ETokenType.CHARACTER_LITERAL, ETokenType.UNTERMINATED_CHARACTER_LITERAL);
		} else if (c == '`' && text.indexOf('`', position + 1) > 0
				&& text.indexOf('`', position + 1) < endOfLine(position)) {
			// A backtick name only counts if its closing backtick is on the same line. The token
			// includes both backticks, e.g. "`my name`". A lone backtick falls through to the base
			// scanner.
			addToken(ETokenType.IDENTIFIER, text.indexOf('`', position + 1) + 1);
		} else {
			// Anything else is left to the base scanner.
			return false;
		}
		return true;
	}
}
