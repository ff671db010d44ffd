package eu.galriro.check.framework.scanner;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scanner for JavaScript and TypeScript source code (see {@link BraceScannerBase}; line breaks are no tokens). Strings
 * in single or double quotes are string literals, strings in backticks (with their "${ ... }" substitutions)
 * {@link ETokenType#TEMPLATE_LITERAL}s. A slash where an expression may start (not after an operand) begins a regular
 * expression, which is a string literal. "#name" (private names) and words with "$" are identifiers; a "#!" line at
 * the start of the file is a comment. "=>" is {@link ETokenType#ARROW}, "?." {@link ETokenType#SAFECALL_OPERATOR}
 * and "??" {@link ETokenType#DOUBLE_QUESTION}. The reserved words with an own token type (and "async" and "await")
 * are keywords; the others (e.g. "function", "typeof", "of", "get") stay identifiers.
 */
class JavaScriptScanner extends BraceScannerBase {

	/** The keywords with an own token type, and the words of literals. */
	private static final Map<String, ETokenType> WORDS = words(List.of(ETokenType.ASYNC, ETokenType.AWAIT,
			ETokenType.BREAK, ETokenType.CASE, ETokenType.CATCH, ETokenType.CLASS, ETokenType.CONST,
			ETokenType.CONTINUE, ETokenType.DEFAULT, ETokenType.DELETE, ETokenType.DO, ETokenType.ELSE, ETokenType.ENUM,
			ETokenType.EXTENDS, ETokenType.FINALLY, ETokenType.FOR, ETokenType.IF, ETokenType.IMPLEMENTS,
			ETokenType.IMPORT, ETokenType.IN, ETokenType.INSTANCEOF, ETokenType.INTERFACE, ETokenType.LET,
			ETokenType.NEW, ETokenType.PACKAGE, ETokenType.PRIVATE, ETokenType.PROTECTED, ETokenType.PUBLIC,
			ETokenType.RETURN, ETokenType.STATIC, ETokenType.SUPER, ETokenType.SWITCH, ETokenType.THIS,
			ETokenType.THROW, ETokenType.TRY, ETokenType.VAR, ETokenType.VOID, ETokenType.WHILE, ETokenType.WITH,
			ETokenType.YIELD), "null");

	/** The operators of JavaScript besides the common ones. */
	private static final Map<String, ETokenType> OPERATORS = Map.of("===", ETokenType.EQEQEQ, "!==",
			ETokenType.NOTEQEQ, ">>>=", ETokenType.URSHIFTEQ, "**=", ETokenType.POWEREQ, "**", ETokenType.POWER, "...",
			ETokenType.ELLIPSIS, "=>", ETokenType.ARROW, "?.", ETokenType.SAFECALL_OPERATOR, "??",
			ETokenType.DOUBLE_QUESTION);

	/** The types of the tokens that end an operand, after which a slash divides. */
	private static final Set<ETokenType> OPERAND_ENDS = EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE, ETokenType.PLUSPLUS, ETokenType.MINUSMINUS, ETokenType.THIS, ETokenType.SUPER);

	/** Constructor. */
	JavaScriptScanner(String text, String originId) {
		super(text, ELanguage.JAVASCRIPT, originId, WORDS, OPERATORS, false);
	}

	@Override
	protected boolean scanLiteral(char c) {
		if (c == '"' || c == '\'') {
			// Single and double quotes share one rule; backticks below scan as template literals.
			scanString(1, String.valueOf(c), true, true, false, ETokenType.STRING_LITERAL,
					ETokenType.UNTERMINATED_STRING_LITERAL);
		} else if (c == '`') {
			scanString(1, "`", true, false, true, ETokenType.TEMPLATE_LITERAL,
					ETokenType.UNTERMINATED_TEMPLATE_LITERAL);
		} else if (position == 0 && lookingAt("#!")) {
			addToken(ETokenType.END_OF_LINE_COMMENT, endOfLine(position));
		} else if (c == '#' && isIdentifierStart(charAt(position + 1))) {
			addToken(ETokenType.IDENTIFIER, wordEnd(position + 1));
		} else if (c == '/' && isRegexStart() && regexEnd() > 0) {
			addToken(ETokenType.STRING_LITERAL, regexEnd());
		} else {
			return false;
		}
		return true;
	}

	/** Returns whether a regular expression may start at the position, i.e. the last token ends no operand. */
	private boolean isRegexStart() {
		ETokenType last = lastTokenType();
		// After an identifier, a literal, ")", "]", "}", "++", "--", "this" or "super" a slash
		// divides, as in "a / b"; after "(" or "=" it starts a regex.
		return last == null || (!last.isIdentifier() && !last.isLiteral() && !OPERAND_ENDS.contains(last));
	}

	/** Returns the end of the regular expression (with its flags) at the position, or -1 if it is not closed. */
	private int regexEnd() {
		boolean inCharacterClass = false;
		for (int i = position + 1; i < text.length() && !isLineBreak(text.charAt(i)); i++) {
			char c = text.charAt(i);
			if (c == '\\') {
				// The escaped character is skipped, so "\/" does not close the regex.
				i++;
			} else if (c == '[' || c == ']') {
				// Inside a character class a slash does not close the regex, as in "/[/]/".
				inCharacterClass = c == '[';
			} else if (c == '/' && !inCharacterClass) {
				// Flags after the closing slash belong to the token, e.g. "/ab+/gi".
				return identifierEnd(i + 1);
			}
		}
		return -1;
	}

	@Override
	protected boolean isWordStart(char c) {
		// "$" may start and continue words, so "$el" and "a$b" are single identifiers.
		return isIdentifierStart(c) || c == '$';
	}

	@Override
	protected int wordEnd(int offset) {
		int end = offset;
		while (isIdentifierPart(charAt(end)) || charAt(end) == '$') {
			end++;
		}
		return end;
	}
}
