package eu.galriro.check.framework.scanner;

import java.util.List;
import java.util.Map;

/**
 * Scanner for COBOL in fixed format (see {@link KeywordScannerBase}). Of each line, the sequence area (columns 1 to
 * 6) and the identification area (from column 73) are skipped; the indicator in column 7 makes the line a comment
 * ("*" or "/"), else it is skipped too (a continuation "-" or debugging "D" line is scanned as code). "*&gt;" starts
 * a comment up to the end of the line. Words are case-insensitive and may hold hyphens; strings stand in single or
 * double quotes (a doubled quote stands for one); there are no line break tokens, so a separator period is a
 * {@link ETokenType#DOT} that is followed by blank space (see {@link CobolStatementOracle}). IF, ELSE, WHEN, PERFORM,
 * ... have their own types; END-IF, MOVE, DISPLAY, ... stay identifiers.
 */
class CobolScanner extends KeywordScannerBase {

	/** The column (0-based) of the indicator area. */
	private static final int INDICATOR_COLUMN = 6;

	/** The column (0-based) where the identification area starts. */
	private static final int IDENTIFICATION_COLUMN = 72;

	/** The keywords with an own token type, and the words of literals. */
	private static final Map<String, ETokenType> WORDS = words(List.of(ETokenType.DELETE, ETokenType.ELSE,
			ETokenType.FROM, ETokenType.IF, ETokenType.INTO, ETokenType.OPEN, ETokenType.PERFORM, ETokenType.READ,
			ETokenType.SELECT, ETokenType.THEN, ETokenType.VALUE, ETokenType.WHEN));

	/** The operators of COBOL besides the common ones. */
	private static final Map<String, ETokenType> OPERATORS = Map.of("**", ETokenType.POWER);

	/** The offset where the identification area of the current line starts. */
	private int identificationStart = -1;

	/** Constructor. */
	CobolScanner(String text, String originId) {
		super(text, ELanguage.COBOL, originId, WORDS, false, OPERATORS, List.of("*>"), Map.of(), "\"'", (char) 0,
				null, false);
	}

	@Override
	protected boolean scanSpecial(char c) {
		int lineEnd = endOfLine(position);
		// Runs only at the first character of a non-empty line, so each line's areas are measured
		// from its start.
		if (lineEnd > position && (position == 0 || isLineBreak(text.charAt(position - 1)))) {
			// Column 73 is counted from the line start, so shorter lines have no identification
			// area.
			identificationStart = position + IDENTIFICATION_COLUMN;
			// A line of at most six characters holds only a sequence area and is skipped whole.
			if (lineEnd - position <= INDICATOR_COLUMN) {
				skipTo(lineEnd);
				return true;
			}
			char indicator = text.charAt(position + INDICATOR_COLUMN);
			// Skips columns 1 to 6.
			skipTo(position + INDICATOR_COLUMN);
			if (indicator == '*' || indicator == '/') {
				// The comment token starts at the indicator.
				addToken(ETokenType.END_OF_LINE_COMMENT, lineEnd);
			} else {
				// Any other indicator is skipped. Continuation lines are not joined with the line
				// before them.
				skipTo(position + 1);
			}
			return true;
		}
		// Text from column 73 to the line end is dropped.
		if (position >= identificationStart && position < lineEnd) {
			skipTo(lineEnd);
			return true;
		}
		return false;
	}

	@Override
	protected int wordEnd(int offset) {
		int end = identifierEnd(offset);
		// A hyphen joins only when a word character follows: "WS-NAME" is one word, "A - B" three
		// tokens.
		while (charAt(end) == '-' && isIdentifierPart(charAt(end + 1))) {
			end = identifierEnd(end + 1);
		}
		return end;
	}
}
