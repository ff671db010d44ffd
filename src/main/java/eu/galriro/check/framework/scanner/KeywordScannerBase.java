package eu.galriro.check.framework.scanner;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base class of the scanners for the keyword-terminated languages (Ada, Delphi, OScript, MATLAB, Fortran, IEC 61131-3,
 * Visual Basic, COBOL and OCaml). A language gives its words (keywords with an own token type and the words of
 * literals), whether they are case-sensitive, its operators, its line and block comment markers, its string quotes and
 * how a quote is escaped within a string, its line continuation marker, and whether line breaks are {@link
 * ETokenType#EOL} tokens (those within parentheses, brackets and braces never are, nor the one after a line
 * continuation marker that only blank space or a comment follows). Block comments are tried before line comments. All
 * other words are identifiers; numbers may hold underscores, a base ("16#FF#"), a fraction and an exponent (also
 * Fortran's "d" exponent) and a suffix. A language scans its own further tokens in {@link #scanSpecial(char)}.
 */
abstract class KeywordScannerBase extends ScannerBase {

	/** The operators and separators these languages share. */
	protected static final Map<String, ETokenType> COMMON_OPERATORS = Map.ofEntries(Map.entry("(", ETokenType.LPAREN),
			Map.entry(")", ETokenType.RPAREN), Map.entry("[", ETokenType.LBRACK), Map.entry("]", ETokenType.RBRACK),
			Map.entry(",", ETokenType.COMMA), Map.entry(";", ETokenType.SEMICOLON), Map.entry(".", ETokenType.DOT),
			Map.entry(":", ETokenType.COLON), Map.entry("+", ETokenType.PLUS), Map.entry("-", ETokenType.MINUS),
			Map.entry("*", ETokenType.MULT), Map.entry("/", ETokenType.DIV), Map.entry("=", ETokenType.EQ),
			Map.entry("<", ETokenType.LT), Map.entry(">", ETokenType.GT), Map.entry("<=", ETokenType.LE),
			Map.entry(">=", ETokenType.GE), Map.entry("<>", ETokenType.NOTEQ));

	/** The words of the language (keywords and literals) by their text (lower-case if not case-sensitive). */
	private final Map<String, ETokenType> words;

	/** Whether words are case-sensitive. */
	private final boolean caseSensitive;

	/** The operators of the language, longest first so that the longest match wins. */
	private final List<Map.Entry<String, ETokenType>> operators;

	/** The markers that start a comment up to the end of the line. */
	private final List<String> lineComments;

	/** The closing markers of the block comments by their opening markers. */
	private final Map<String, String> blockComments;

	/** The characters that quote strings. */
	private final String quotes;

	/** The character that escapes the next one within a string, or 0 if a doubled quote stands for one quote. */
	private final char escape;

	/** The marker that continues a statement on the next line, or null. */
	private final String continuation;

	/** Whether line breaks outside brackets are EOL tokens. */
	private final boolean lineBreakTokens;

	/** The number of open parentheses, brackets and braces. */
	private int depth;

	/** Whether the next line break follows a line continuation marker. */
	private boolean continued;

	/** Constructor; the language's operators are added to (or replace) {@link #COMMON_OPERATORS}. */
	protected KeywordScannerBase(String text, ELanguage language, String originId, Map<String, ETokenType> words,
			boolean caseSensitive, Map<String, ETokenType> extraOperators, List<String> lineComments,
			Map<String, String> blockComments, String quotes, char escape, String continuation,
			boolean lineBreakTokens) {
		super(text, language, originId);
		this.words = words;
		this.caseSensitive = caseSensitive;
		// An extra operator with the same text as a common one replaces it.
		this.operators = longestFirst(COMMON_OPERATORS, extraOperators);
		this.lineComments = lineComments;
		this.blockComments = blockComments;
		this.quotes = quotes;
		this.escape = escape;
		this.continuation = continuation;
		this.lineBreakTokens = lineBreakTokens;
	}

	/**
	 * Creates the map of words from the keywords (by their lower-case name), the given further words with their
	 * types (alternating) and the boolean literals "true" and "false".
	 */
	protected static Map<String, ETokenType> words(List<ETokenType> keywords, Object... furtherWords) {
		Map<String, ETokenType> words = new HashMap<>();
		addKeywords(words, keywords);
		words.put("true", ETokenType.BOOLEAN_LITERAL);
		words.put("false", ETokenType.BOOLEAN_LITERAL);
		// furtherWords must hold an even number of entries, String then ETokenType; they are added
		// last, so they can override "true" and "false".
		for (int i = 0; i < furtherWords.length; i += 2) {
			words.put((String) furtherWords[i], (ETokenType) furtherWords[i + 1]);
		}
		return words;
	}

	@Override
	protected void scanNext() {
		char c = text.charAt(position);
		// Runs before every common rule, so a language can take over line breaks, comments or
		// strings.
		if (scanSpecial(c)) {
			return;
		}
		if (isLineBreak(c)) {
			// Line breaks inside brackets, or after a continuation marker, separate no statements
			// and are skipped.
			if (lineBreakTokens && depth == 0 && !continued) {
				addToken(ETokenType.EOL, afterLineBreak(position));
			} else {
				skipTo(afterLineBreak(position));
			}
			// A continuation covers only the one line break that follows it.
			continued = false;
		} else if (Character.isWhitespace(c) || c == '\uFEFF') {
			skipTo(position + 1);
		} else if (isContinuation()) {
			continued = true;
			skipTo(position + continuation.length());
		} else if (startsAny(position, blockComments.keySet())) {
			scanBlockComment();
		} else if (startsAny(position, lineComments)) {
			addToken(ETokenType.END_OF_LINE_COMMENT, endOfLine(position));
		} else if (quotes.indexOf(c) >= 0) {
			addToken(ETokenType.STRING_LITERAL, stringEnd(position));
		} else if (isDigit(c) || (c == '.' && isDigit(charAt(position + 1)))) {
			scanNumber();
		} else if (isIdentifierStart(c)) {
			// The first character is already checked, so wordEnd starts at the second one.
			int end = wordEnd(position + 1);
			String word = text.substring(position, end);
			// Locale.ROOT keeps lower-casing from depending on the default locale, so "IF" always
			// finds "if".
			addToken(words.getOrDefault(caseSensitive ? word : word.toLowerCase(Locale.ROOT), ETokenType.IDENTIFIER),
					end);
		} else {
			scanOperator(operators);
			ETokenType type = lastTokenType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				depth++;
			} else if ((type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE)
					&& depth > 0) {
				depth--;
			}
		}
	}

	/**
	 * Scans a token of the language that the common rules do not know (or scan differently) at the position, which
	 * holds the given character, and returns whether it did.
	 */
	protected boolean scanSpecial(char c) {
		return false;
	}

	/** Returns the end of the word whose second character is at the offset. */
	protected int wordEnd(int offset) {
		return identifierEnd(offset);
	}

	/** Returns whether the text at the offset starts with one of the markers. */
	private boolean startsAny(int offset, Iterable<String> markers) {
		for (String marker : markers) {
			if (text.startsWith(marker, offset)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether a line continuation marker is at the position, followed by blank space or a line comment. */
	protected boolean isContinuation() {
		if (continuation == null || !lookingAt(continuation)) {
			return false;
		}
		int i = position + continuation.length();
		// Only blank space on the same line may follow the marker, or a line comment.
		while (i < text.length() && !isLineBreak(text.charAt(i)) && Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		return i >= text.length() || isLineBreak(text.charAt(i)) || startsAny(i, lineComments);
	}

	/** Adds the block comment at the position, up to its closing marker or the end of the text. */
	private void scanBlockComment() {
		for (Map.Entry<String, String> comment : blockComments.entrySet()) {
			if (lookingAt(comment.getKey())) {
				// An unclosed block comment runs to the end of the text.
				int end = text.indexOf(comment.getValue(), position + comment.getKey().length());
				addToken(ETokenType.TRADITIONAL_COMMENT,
						end < 0 ? text.length() : end + comment.getValue().length());
				return;
			}
		}
	}

	/**
	 * Returns the end of the string whose opening quote is at the offset: after its closing quote, or at the end of
	 * the line if it is not closed there.
	 */
	protected int stringEnd(int offset) {
		char quote = text.charAt(offset);
		int i = offset + 1;
		while (i < text.length() && !isLineBreak(text.charAt(i))) {
			char c = text.charAt(i);
			// The escaped character is skipped, so an escaped quote does not close the string;
			// this may overshoot by one at the end of the text.
			if (escape != 0 && c == escape) {
				i += 2;
			} else if (c == quote && escape == 0 && charAt(i + 1) == quote) {
				i += 2;
			} else if (c == quote) {
				return i + 1;
			} else {
				i++;
			}
		}
		// Clamped because an escape as the last character moves i past the end.
		return Math.min(i, text.length());
	}

	/**
	 * Scans a number: digits (with underscores), an optional base part ("16#FF#"), fraction and exponent (e or d),
	 * and the letters of a suffix. A fraction or exponent makes it a floating point literal. A "." followed by
	 * another "." (a range) is no fraction.
	 */
	private void scanNumber() {
		int i = skipDigits(position, 10);
		boolean floatingPoint = false;
		// A based number such as "16#FF#" or "2#1010#" takes letters, digits, '#' and '.', and
		// always stays an integer literal.
		if (charAt(i) == '#') {
			i++;
			while (isIdentifierPart(charAt(i)) || charAt(i) == '#' || charAt(i) == '.') {
				i++;
			}
		} else {
			// A second dot means a range, so "1..10" scans as 1, "..", 10.
			if (charAt(i) == '.' && isDigit(charAt(i + 1))) {
				floatingPoint = true;
				i = skipDigits(i + 1, 10);
			}
			char exponent = Character.toLowerCase(charAt(i));
			char sign = charAt(i + 1);
			// 'e' or 'd' is an exponent only with a digit or a signed digit after it: "1d0" and
			// "1e-3" are floating point, while "1e" keeps the 'e' as a suffix.
			if ((exponent == 'e' || exponent == 'd')
					&& (isDigit(sign) || ((sign == '+' || sign == '-') && isDigit(charAt(i + 2))))) {
				floatingPoint = true;
				i = skipExponent(i + 1);
			}
		}
		// identifierEnd adds the trailing letters as a suffix, e.g. the "UL" of "10UL".
		addToken(floatingPoint ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, identifierEnd(i));
	}
}
