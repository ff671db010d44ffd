package eu.galriro.check.framework.scanner;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Scanner for Visual Basic (see {@link KeywordScannerBase}): case-insensitive words, "'" and "REM" comments, strings
 * in double quotes (a doubled quote stands for one), and line breaks outside brackets as {@link ETokenType#EOL}
 * tokens; " _" at the end of a line continues it. "AND", "OR" and "NOT" are {@link ETokenType#ANDAND},
 * {@link ETokenType#OROR} and {@link ETokenType#NOT}, "Nothing" the null literal; SUB, DIM, NEXT, ... stay
 * identifiers.
 */
class VbScanner extends KeywordScannerBase {

	/** The keywords with an own token type, and the words of literals. */
	private static final Map<String, ETokenType> WORDS = words(List.of(ETokenType.AS, ETokenType.CASE,
			ETokenType.CATCH, ETokenType.CLASS, ETokenType.CONST, ETokenType.DO, ETokenType.ELSE, ETokenType.ELSEIF,
			ETokenType.END, ETokenType.FINALLY, ETokenType.FOR, ETokenType.GOTO, ETokenType.IF, ETokenType.IN,
			ETokenType.INTERFACE, ETokenType.IS, ETokenType.NEW, ETokenType.PRIVATE, ETokenType.PROTECTED,
			ETokenType.PUBLIC, ETokenType.RETURN, ETokenType.SELECT, ETokenType.SET, ETokenType.STATIC,
			ETokenType.THEN, ETokenType.TRY, ETokenType.WHILE, ETokenType.WITH, ETokenType.XOR, ETokenType.MOD), "and",
			ETokenType.ANDAND, "or", ETokenType.OROR, "not", ETokenType.NOT, "nothing", ETokenType.NULL_LITERAL);

	/** The operators of Visual Basic besides the common ones. */
	private static final Map<String, ETokenType> OPERATORS = Map.of("&", ETokenType.CONCATENATION, "^",
			ETokenType.POWER, "\\", ETokenType.DIV, "+=", ETokenType.PLUSEQ, "-=", ETokenType.MINUSEQ, "&=",
			ETokenType.ANDEQ, "{", ETokenType.LBRACE, "}", ETokenType.RBRACE);

	/** Constructor. */
	VbScanner(String text, String originId) {
		super(text, ELanguage.VB, originId, WORDS, false, OPERATORS, List.of("'"), Map.of(), "\"", (char) 0, "_",
				true);
	}

	@Override
	protected boolean scanSpecial(char c) {
		// "REM" counts only as a whole word of exactly three letters, so "Remark" stays an
		// identifier. Locale.ROOT keeps the case-insensitive test independent of the default
		// locale.
		if (Character.toLowerCase(c) == 'r' && identifierEnd(position) == position + 3
				&& text.substring(position, position + 3).toLowerCase(Locale.ROOT).equals("rem")) {
			addToken(ETokenType.END_OF_LINE_COMMENT, endOfLine(position));
			return true;
		}
		// Any other character goes to the regular scanning of the base class.
		return false;
	}
}
