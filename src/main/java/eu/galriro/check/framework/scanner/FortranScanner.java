package eu.galriro.check.framework.scanner;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Scanner for Fortran (see {@link KeywordScannerBase}): case-insensitive words, "!" comments (and the comment lines of
 * fixed form, with "*" or "C" in the first column), strings in single or double quotes (a doubled quote stands for
 * one), and line breaks outside brackets as {@link ETokenType#EOL} tokens; "&amp;" at the end of a line continues the
 * statement (the "&amp;" that may start the next line is skipped). The dotted operators ".and.", ".eq.", ... have the
 * types of their symbols, ".true." and ".false." are boolean literals. ELSEIF is {@link ETokenType#ELSEIF}; CALL,
 * SUBROUTINE, ... stay identifiers.
 */
class FortranScanner extends KeywordScannerBase {

	/** The keywords with an own token type, and the words of literals. */
	private static final Map<String, ETokenType> WORDS = words(List.of(ETokenType.CASE, ETokenType.CONTINUE,
			ETokenType.DO, ETokenType.ELSE, ETokenType.ELSEIF, ETokenType.END, ETokenType.GOTO, ETokenType.IF,
			ETokenType.IN, ETokenType.INOUT, ETokenType.OUT, ETokenType.PROGRAM, ETokenType.RETURN, ETokenType.SELECT,
			ETokenType.THEN, ETokenType.TYPE, ETokenType.WHILE));

	/** The operators of Fortran besides the common ones. */
	private static final Map<String, ETokenType> OPERATORS = Map.of("**", ETokenType.POWER, "==", ETokenType.EQEQ,
			"/=", ETokenType.NOTEQ, "::", ETokenType.DOUBLE_COLON, "=>", ETokenType.ARROW, "//",
			ETokenType.CONCATENATION, "%", ETokenType.DOT);

	/** The types of the dotted operators and literals by their lower-case name. */
	private static final Map<String, ETokenType> DOTTED = Map.ofEntries(Map.entry("and", ETokenType.ANDAND),
			Map.entry("or", ETokenType.OROR), Map.entry("not", ETokenType.NOT), Map.entry("eq", ETokenType.EQEQ),
			Map.entry("ne", ETokenType.NOTEQ), Map.entry("lt", ETokenType.LT), Map.entry("le", ETokenType.LE),
			Map.entry("gt", ETokenType.GT), Map.entry("ge", ETokenType.GE), Map.entry("eqv", ETokenType.EQUIV),
			Map.entry("neqv", ETokenType.NOTEQ), Map.entry("true", ETokenType.BOOLEAN_LITERAL),
			Map.entry("false", ETokenType.BOOLEAN_LITERAL));

	/** Constructor. */
	FortranScanner(String text, String originId) {
		super(text, ELanguage.FORTRAN, originId, WORDS, false, OPERATORS, List.of("!"), Map.of(), "'\"", (char) 0,
				"&", true);
	}

	@Override
	protected boolean scanSpecial(char c) {
		// This check comes first, since the "*" or "C" of a comment line would otherwise be
		// scanned as an operator or identifier.
		if (isFixedFormComment(c)) {
			addToken(ETokenType.END_OF_LINE_COMMENT, endOfLine(position));
		} else if (c == '&' && !isContinuation()) {
			skipTo(position + 1);
		} else if (c == '.' && Character.isLetter(charAt(position + 1))) {
			// The name between the dots is lower-cased, so ".EQ." and ".eq." both give EQEQ, and
			// the token ends after the closing dot.
			int end = identifierEnd(position + 1);
			ETokenType type = DOTTED.get(text.substring(position + 1, end).toLowerCase(Locale.ROOT));
			// An unknown name such as ".foo." or a missing closing dot returns false, and the dot
			// is left to the common scanning.
			if (type == null || charAt(end) != '.') {
				return false;
			}
			addToken(type, end + 1);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Returns whether the character at the position starts a comment line of fixed form: a "*" in the first column,
	 * or a "C" there that blank space follows, unless that leads to "=" (an assignment to a variable c).
	 */
	private boolean isFixedFormComment(char c) {
		// Only the first column counts: the character before must be a line break, or the text
		// must start here.
		if (position > 0 && !isLineBreak(text.charAt(position - 1))) {
			return false;
		}
		if (c == '*') {
			return true;
		}
		int i = position + 1;
		// This skips only the blanks and tabs right after the "C".
		while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
			i++;
		}
		// "C comment" is a comment line and so is a lone "C". "c = 1" is an assignment, and "call
		// x" or "c(1) = 2" are not comments because no blank follows the "c".
		return (c == 'c' || c == 'C') && (i > position + 1 || isLineBreak(charAt(i)) || i >= text.length())
				&& charAt(i) != '=';
	}
}
