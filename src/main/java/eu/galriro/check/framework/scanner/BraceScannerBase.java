package eu.galriro.check.framework.scanner;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class of the scanners for brace languages with C-like comments, numbers and operators (JavaScript, PHP, Kotlin
 * and Go). A language gives its words (keywords with an own token type and the words of literals), its operators and
 * scans its own literals in {@link #scanLiteral(char)}. Whitespace is skipped; in languages where a line break may end
 * a statement, every line break that is not directly within parentheses or brackets is an {@link ETokenType#EOL}.
 * "//" comments are {@link ETokenType#END_OF_LINE_COMMENT}, "/*" comments {@link ETokenType#TRADITIONAL_COMMENT} and
 * "/**" ones {@link ETokenType#DOCUMENTATION_COMMENT}. A word after a member access is always an identifier. A
 * closing angle bracket is always a single {@link ETokenType#GT}, so that nested generics close properly.
 */
abstract class BraceScannerBase extends ScannerBase {

	/** The operators and separators all these languages share. */
	protected static final Map<String, ETokenType> COMMON_OPERATORS = Map.ofEntries(Map.entry("<<=", ETokenType.LSHIFTEQ),
			Map.entry(">>=", ETokenType.RSHIFTEQ), Map.entry("++", ETokenType.PLUSPLUS),
			Map.entry("--", ETokenType.MINUSMINUS), Map.entry("&&", ETokenType.ANDAND), Map.entry("||", ETokenType.OROR),
			Map.entry("==", ETokenType.EQEQ), Map.entry("!=", ETokenType.NOTEQ), Map.entry("<=", ETokenType.LE),
			Map.entry(">=", ETokenType.GE), Map.entry("+=", ETokenType.PLUSEQ), Map.entry("-=", ETokenType.MINUSEQ),
			Map.entry("*=", ETokenType.MULTEQ), Map.entry("/=", ETokenType.DIVEQ), Map.entry("%=", ETokenType.MODEQ),
			Map.entry("&=", ETokenType.ANDEQ), Map.entry("|=", ETokenType.OREQ), Map.entry("^=", ETokenType.XOREQ),
			Map.entry("<<", ETokenType.LSHIFT), Map.entry("(", ETokenType.LPAREN), Map.entry(")", ETokenType.RPAREN),
			Map.entry("{", ETokenType.LBRACE), Map.entry("}", ETokenType.RBRACE), Map.entry("[", ETokenType.LBRACK),
			Map.entry("]", ETokenType.RBRACK), Map.entry(";", ETokenType.SEMICOLON), Map.entry(",", ETokenType.COMMA),
			Map.entry(".", ETokenType.DOT), Map.entry("=", ETokenType.EQ), Map.entry(">", ETokenType.GT),
			Map.entry("<", ETokenType.LT), Map.entry("!", ETokenType.NOT), Map.entry("~", ETokenType.COMP),
			Map.entry("?", ETokenType.QUESTION), Map.entry(":", ETokenType.COLON), Map.entry("+", ETokenType.PLUS),
			Map.entry("-", ETokenType.MINUS), Map.entry("*", ETokenType.MULT), Map.entry("/", ETokenType.DIV),
			Map.entry("&", ETokenType.AND), Map.entry("|", ETokenType.OR), Map.entry("^", ETokenType.XOR),
			Map.entry("%", ETokenType.MOD), Map.entry("@", ETokenType.AT_OPERATOR));

	/** The token types after which a word is a member name, i.e. an identifier. */
	private static final Set<ETokenType> MEMBER_ACCESS = EnumSet.of(ETokenType.DOT, ETokenType.SAFECALL_OPERATOR,
			ETokenType.POINTERTO, ETokenType.SCOPE, ETokenType.DOUBLE_COLON);

	/** The words of the language (keywords and literals) by their text. */
	private final Map<String, ETokenType> words;

	/** The operators of the language, longest first so that the longest match wins. */
	private final List<Map.Entry<String, ETokenType>> operators;

	/** Whether line breaks outside parentheses and brackets are EOL tokens. */
	private final boolean lineBreakTokens;

	/** The open brackets, innermost last. */
	private final Deque<ETokenType> openBrackets = new ArrayDeque<>();

	/**
	 * Constructor.
	 *
	 * @param extraOperators
	 *            the operators of the language besides {@link #COMMON_OPERATORS}
	 */
	protected BraceScannerBase(String text, ELanguage language, String originId, Map<String, ETokenType> words,
			Map<String, ETokenType> extraOperators, boolean lineBreakTokens) {
		super(text, language, originId);
		this.words = words;
		this.operators = longestFirst(COMMON_OPERATORS, extraOperators);
		this.lineBreakTokens = lineBreakTokens;
	}

	/** Creates the map of words from the keywords (by their lower-case name) and the literal words. */
	protected static Map<String, ETokenType> words(List<ETokenType> keywords, String nullWord) {
		Map<String, ETokenType> words = new HashMap<>();
		addKeywords(words, keywords);
		words.put("true", ETokenType.BOOLEAN_LITERAL);
		words.put("false", ETokenType.BOOLEAN_LITERAL);
		// The null word differs between languages and is given by each caller.
		words.put(nullWord, ETokenType.NULL_LITERAL);
		return words;
	}

	@Override
	protected void scanNext() {
		char c = text.charAt(position);
		// Line breaks become EOL only at top level or directly within braces. Inside parentheses
		// or brackets they are skipped as whitespace by the next branch.
		if (isLineBreak(c) && lineBreakTokens
				&& (openBrackets.isEmpty() || openBrackets.peekLast() == ETokenType.LBRACE)) {
			addToken(ETokenType.EOL, afterLineBreak(position));
		} else if (Character.isWhitespace(c) || c == '\uFEFF') {
			// A byte order mark is skipped like whitespace.
			skipTo(position + 1);
		} else if (lookingAt("//")) {
			addToken(ETokenType.END_OF_LINE_COMMENT, endOfLine(position));
		} else if (lookingAt("/*")) {
			scanBlockComment(blockCommentEnd());
		} else if (scanLiteral(c)) {
			// The literal has added its own token. Brackets are only tracked for operator tokens,
			// so returning here skips that tracking.
			return;
		} else if (isDigit(c) || (c == '.' && isDigit(charAt(position + 1)))) {
			scanNumber();
		} else if (isWordStart(c)) {
			scanWord(wordEnd(position + 1));
		} else {
			// The bracket stack is kept for the EOL rule above.
			scanOperator(operators);
			ETokenType type = lastTokenType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				openBrackets.addLast(type);
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				// Any closing bracket pops the innermost open one, whatever its kind. On an empty
				// stack pollLast just returns null.
				openBrackets.pollLast();
			}
		}
	}

	/** Returns the end of the block comment at the position; block comments do not nest unless overridden. */
	protected int blockCommentEnd() {
		return blockCommentEnd(position);
	}

	/**
	 * Scans the language's literals (strings and the like) or other language-specific tokens at the position, which
	 * holds the given character, and returns whether it did.
	 */
	protected abstract boolean scanLiteral(char c);

	/** Returns whether the character starts a word (identifier or keyword). */
	protected boolean isWordStart(char c) {
		return isIdentifierStart(c);
	}

	/** Returns the end of the word whose second character is at the offset. */
	protected int wordEnd(int offset) {
		return identifierEnd(offset);
	}

	/** Returns the key under which the word is looked up in the words of the language. */
	protected String wordKey(String word) {
		return word;
	}

	/** Scans the word up to the end as keyword, literal or identifier (always an identifier after member access). */
	protected void scanWord(int end) {
		// wordKey lets case-insensitive languages normalize the word before lookup.
		ETokenType type = words.getOrDefault(wordKey(text.substring(position, end)), ETokenType.IDENTIFIER);
		// A keyword after member access is a member name, e.g. "class" in "obj.class".
		if (MEMBER_ACCESS.contains(lastTokenType())) {
			type = ETokenType.IDENTIFIER;
		}
		addToken(type, end);
	}

	/**
	 * Scans a number: decimal, hexadecimal, octal or binary, with underscores, fraction, exponent and a suffix of
	 * letters (such as "L", "f", "n" or "i"). Fractions, exponents and the suffixes "f" and "d" make it a floating
	 * point literal.
	 */
	private void scanNumber() {
		int i = position;
		boolean floatingPoint = false;
		// Lower-cased so that "0X1F" and "0x1F" are both prefixed numbers.
		char next = Character.toLowerCase(charAt(i + 1));
		if (text.charAt(i) == '0' && (next == 'x' || next == 'b' || next == 'o')) {
			// Prefixed numbers never become floating point, so the "f" in "0x1f" is a hex digit,
			// not a suffix.
			i = skipDigits(i + 2, Map.of('x', 16, 'b', 2, 'o', 8).get(next));
		} else {
			i = skipDigits(i, 10);
			// A digit must follow the dot, so in "1..2" or "1.foo" the dot stays a separate token.
			if (charAt(i) == '.' && isDigit(charAt(i + 1))) {
				floatingPoint = true;
				i = skipDigits(i + 1, 10);
			}
			char exponentSign = charAt(i + 1);
			// An exponent needs a digit, optionally after a sign. "1e-3" is floating point; in
			// "2em" the "em" is only a suffix.
			if (Character.toLowerCase(charAt(i)) == 'e' && (isDigit(exponentSign)
					|| ((exponentSign == '+' || exponentSign == '-') && isDigit(charAt(i + 2))))) {
				floatingPoint = true;
				i = skipExponent(i + 1);
			}
			char suffix = Character.toLowerCase(charAt(i));
			// "f" or "d" counts only as the last suffix letter: "1f" is floating point, "1fx" an
			// integer.
			floatingPoint |= (suffix == 'f' || suffix == 'd') && !isIdentifierPart(charAt(i + 1));
		}
		// identifierEnd takes any suffix letters, such as "L", "n" or "i", into the token.
		addToken(floatingPoint ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, identifierEnd(i));
	}

	/**
	 * Returns the end of a string whose content starts at the offset and ends with the closing delimiter, or -1 if it
	 * is not closed (before the line break if it is single-line). A backslash escapes the next character if escapes
	 * are allowed; an interpolation "${ ... }" (if the string has them) may hold braces and further strings.
	 */
	private int stringEnd(int offset, String closing, boolean escapes, boolean singleLine, boolean interpolations) {
		int i = offset;
		while (i < text.length()) {
			char c = text.charAt(i);
			// The closing delimiter is checked first, so a multi-character closing is matched
			// before escapes or line breaks.
			if (text.startsWith(closing, i)) {
				return i + closing.length();
			} else if (singleLine && isLineBreak(c)) {
				return -1;
			} else if (escapes && c == '\\') {
				// The jump may pass the text end; the loop then ends and -1 marks the string
				// unclosed.
				i += 2;
			} else if (interpolations && text.startsWith("${", i)) {
				// Only "${" opens an interpolation; a lone "$" is ordinary content.
				i = interpolationEnd(i + 2);
			} else {
				i++;
			}
		}
		return -1;
	}

	/** Returns the offset after the brace that closes the interpolation whose content starts at the offset. */
	private int interpolationEnd(int offset) {
		// The depth starts at one for the brace of the opening "${".
		int depth = 1;
		int i = offset;
		while (i < text.length() && depth > 0) {
			char c = text.charAt(i);
			if (c == '"' || c == '\'' || c == '`') {
				// Strings inside an interpolation are scanned with escapes, may span lines and may
				// hold interpolations. An unclosed one consumes the rest of the text.
				int end = stringEnd(i + 1, String.valueOf(c), true, false, true);
				i = end < 0 ? text.length() : end;
				continue;
			}
			if (c == '{') {
				depth++;
			} else if (c == '}') {
				depth--;
			}
			i++;
		}
		// Equals the text length if the interpolation is never closed, which makes the enclosing
		// string unclosed.
		return i;
	}

	/**
	 * Adds the string at the position, whose content starts after the opening delimiter of the given length, as the
	 * given type; an unclosed one is the unterminated type up to the line break (single-line) or the end of the text.
	 * Backslash escapes and "${ ... }" interpolations are skipped if the string has them.
	 */
	protected void scanString(int delimiterLength, String closing, boolean escapes, boolean singleLine,
			boolean interpolations, ETokenType type, ETokenType unterminatedType) {
		int end = stringEnd(position + delimiterLength, closing, escapes, singleLine, interpolations);
		if (end >= 0) {
			addToken(type, end);
		} else if (singleLine) {
			// A single-line string that is unclosed ends at its line end, so the next line is
			// scanned normally.
			addToken(unterminatedType, endOfLine(position));
		} else {
			addToken(unterminatedType, text.length());
		}
	}
}
