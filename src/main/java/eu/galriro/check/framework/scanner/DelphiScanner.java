package eu.galriro.check.framework.scanner;

import java.util.List;
import java.util.Map;

/**
 * Scanner for Delphi (Object Pascal, see {@link KeywordScannerBase}): case-insensitive words, "//", "{ ... }" and
 * "(* ... *)" comments (compiler directives "{$ ... }" included), strings in single quotes (a doubled quote stands for
 * one), no line break tokens. "#13" character codes are character literals, "$FF" hexadecimal numbers integer
 * literals. "AND", "OR", "NOT", "DIV", "SHL" and "SHR" are operators, "nil" the null literal; BEGIN, REPEAT,
 * PROCEDURE, ... stay identifiers.
 */
class DelphiScanner extends KeywordScannerBase {

	/** The keywords with an own token type, and the words of literals. */
	private static final Map<String, ETokenType> WORDS = words(List.of(ETokenType.AS, ETokenType.CASE,
			ETokenType.CLASS, ETokenType.CONST, ETokenType.DO, ETokenType.ELSE, ETokenType.END, ETokenType.EXCEPT,
			ETokenType.FINALLY, ETokenType.FOR, ETokenType.GOTO, ETokenType.IF, ETokenType.IMPLEMENTATION,
			ETokenType.IN, ETokenType.INTERFACE, ETokenType.IS, ETokenType.OUT, ETokenType.PROGRAM, ETokenType.RAISE,
			ETokenType.SET, ETokenType.STRING, ETokenType.THEN, ETokenType.TRY, ETokenType.TYPE, ETokenType.VAR,
			ETokenType.WHILE, ETokenType.WITH, ETokenType.XOR, ETokenType.MOD), "and", ETokenType.ANDAND, "or",
			ETokenType.OROR, "not", ETokenType.NOT, "div", ETokenType.DIV, "shl", ETokenType.LSHIFT, "shr",
			ETokenType.RSHIFT, "nil", ETokenType.NULL_LITERAL);

	/** The operators of Delphi besides the common ones. */
	private static final Map<String, ETokenType> OPERATORS = Map.of(":=", ETokenType.ASSIGNMENT, "..",
			ETokenType.ELLIPSIS, "^", ETokenType.POINTERTO, "@", ETokenType.AT_OPERATOR, "+=", ETokenType.PLUSEQ,
			"-=", ETokenType.MINUSEQ);

	/** Constructor. */
	DelphiScanner(String text, String originId) {
		super(text, ELanguage.DELPHI, originId, WORDS, false, OPERATORS, List.of("//"),
				Map.of("{", "}", "(*", "*)"), "'", (char) 0, null, false);
	}

	@Override
	protected boolean scanSpecial(char c) {
		// Character codes may be decimal "#13" or hexadecimal "#$0D". Scanning starts after the
		// first digit or the '$', so "#13" ends after "3".
		if (c == '#' && (isDigit(charAt(position + 1)) || charAt(position + 1) == '$')) {
			addToken(ETokenType.CHARACTER_LITERAL, skipDigits(position + 2, 16));
		} else if (c == '$' && Character.digit(charAt(position + 1), 16) >= 0) {
			addToken(ETokenType.INTEGER_LITERAL, skipDigits(position + 1, 16));
		} else {
			// Any other character is left to the common scanning.
			return false;
		}
		return true;
	}
}
