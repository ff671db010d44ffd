package eu.galriro.check.framework.scanner;

import java.util.List;
import java.util.Map;

/**
 * Scanner for Go source code (see {@link BraceScannerBase}). Line breaks outside parentheses and brackets are
 * {@link ETokenType#EOL} tokens, since Go ends a statement at a line break after an operand. Interpreted strings in
 * double quotes and raw strings in backticks (which may span lines) are string literals, runes in single quotes
 * character literals. ":=" is {@link ETokenType#ASSIGNMENT}; "nil" is the null literal. The keywords with an own
 * token type are keywords; "func", "chan", "map", "range", "go", "defer" and "fallthrough" stay identifiers.
 */
class GoScanner extends BraceScannerBase {

	/** The keywords with an own token type, and the words of literals. */
	private static final Map<String, ETokenType> WORDS = words(List.of(ETokenType.BREAK, ETokenType.CASE,
			ETokenType.CONST, ETokenType.CONTINUE, ETokenType.DEFAULT, ETokenType.ELSE, ETokenType.FOR,
			ETokenType.GOTO, ETokenType.IF, ETokenType.IMPORT, ETokenType.INTERFACE, ETokenType.PACKAGE,
			ETokenType.RETURN, ETokenType.SELECT, ETokenType.STRUCT, ETokenType.SWITCH, ETokenType.TYPE,
			ETokenType.VAR), "nil");

	/** Constructor. */
	GoScanner(String text, String originId) {
		// Only ":=" and "..." are added to the common operators; ":=" counts as an assignment.
		super(text, ELanguage.GO, originId, WORDS,
				Map.of(":=", ETokenType.ASSIGNMENT, "...", ETokenType.ELLIPSIS), true);
	}

	@Override
	protected boolean scanLiteral(char c) {
		if (c == '"') {
			// Double-quoted strings are scanned with one set of flags and backtick strings with
			// another.
			scanString(1, "\"", true, true, false, ETokenType.STRING_LITERAL, ETokenType.UNTERMINATED_STRING_LITERAL);
		} else if (c == '`') {
			// Raw strings have no escapes in Go, and the class description lets them span lines.
			scanString(1, "`", false, false, false, ETokenType.STRING_LITERAL,
					ETokenType.UNTERMINATED_STRING_LITERAL);
		} else if (c == '\'') {
			// A rune is scanned as a quoted text with escapes, so '\'' is one character literal.
			scanQuotedWithEscapes('\'', ETokenType.CHARACTER_LITERAL, ETokenType.UNTERMINATED_CHARACTER_LITERAL);
		} else {
			// Returning false leaves the character to the common scanning.
			return false;
		}
		return true;
	}
}
