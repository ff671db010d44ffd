package eu.galriro.check.framework.scanner;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scanner for Swift source code. Whitespace is skipped, but every line break that is not directly within parentheses or brackets is an
 * {@link ETokenType#EOL} token, since a line break may end a statement. Comments nest ("//" and "/*" are
 * {@link ETokenType#END_OF_LINE_COMMENT} and {@link ETokenType#TRADITIONAL_COMMENT}, "///" and "/**" documentation
 * comments). String literals (also multi-line, raw and with interpolations) are single tokens. A word after a dot or
 * enclosed in backticks is an identifier; the other keywords with an own token type keep it. A "#if" line (and its
 * siblings "#elseif", "#else", "#endif") is a {@link ETokenType#PREPROCESSOR_DIRECTIVE}; other "#" words are
 * identifiers. A closing angle bracket is always a single {@link ETokenType#GT}; "..." and "..&lt;" are
 * {@link ETokenType#ELLIPSIS}.
 */
class SwiftScanner extends ScannerBase {

	/** The keywords with an own token type, and the words of literals. */
	private static final Map<String, ETokenType> WORDS = new HashMap<>();

	static {
		// The word lookup in scanWord is case-sensitive, as Swift is; the literal words below are
		// added with their exact text.
		addKeywords(WORDS, List.of(ETokenType.AS, ETokenType.BREAK, ETokenType.CASE, ETokenType.CATCH,
				ETokenType.CLASS, ETokenType.CONTINUE, ETokenType.DEFAULT, ETokenType.DO, ETokenType.DYNAMIC,
				ETokenType.ELSE, ETokenType.ENUM, ETokenType.EXTENSION, ETokenType.FILEPRIVATE, ETokenType.FINAL,
				ETokenType.FOR, ETokenType.GUARD, ETokenType.IF, ETokenType.IMPORT, ETokenType.IN, ETokenType.INOUT,
				ETokenType.INTERNAL, ETokenType.IS, ETokenType.LET, ETokenType.OPEN, ETokenType.OPTIONAL,
				ETokenType.OVERRIDE, ETokenType.PACKAGE, ETokenType.PRIVATE, ETokenType.PUBLIC, ETokenType.RETURN,
				ETokenType.SELF, ETokenType.SET, ETokenType.STATIC, ETokenType.STRUCT, ETokenType.SUPER,
				ETokenType.SWITCH, ETokenType.THROW, ETokenType.THROWS, ETokenType.TRY, ETokenType.VAR,
				ETokenType.WHERE, ETokenType.WHILE));
		WORDS.put("true", ETokenType.BOOLEAN_LITERAL);
		WORDS.put("false", ETokenType.BOOLEAN_LITERAL);
		WORDS.put("nil", ETokenType.NULL_LITERAL);
	}

	/** Operators and delimiters; longer ones come first so that the longest match wins. */
	private static final List<Map.Entry<String, ETokenType>> OPERATORS = List.of(Map.entry("===", ETokenType.EQEQEQ),
			Map.entry("!==", ETokenType.NOTEQEQ), Map.entry("...", ETokenType.ELLIPSIS),
			Map.entry("..<", ETokenType.ELLIPSIS), Map.entry("<<=", ETokenType.LSHIFTEQ),
			Map.entry(">>=", ETokenType.RSHIFTEQ), Map.entry("->", ETokenType.ARROW),
			Map.entry("??", ETokenType.DOUBLE_QUESTION), Map.entry("&&", ETokenType.ANDAND),
			Map.entry("||", ETokenType.OROR), Map.entry("==", ETokenType.EQEQ), Map.entry("!=", ETokenType.NOTEQ),
			Map.entry("<=", ETokenType.LE), Map.entry(">=", ETokenType.GE), Map.entry("+=", ETokenType.PLUSEQ),
			Map.entry("-=", ETokenType.MINUSEQ), Map.entry("*=", ETokenType.MULTEQ), Map.entry("/=", ETokenType.DIVEQ),
			Map.entry("%=", ETokenType.MODEQ), Map.entry("&=", ETokenType.ANDEQ), Map.entry("|=", ETokenType.OREQ),
			Map.entry("^=", ETokenType.XOREQ), Map.entry("<<", ETokenType.LSHIFT), Map.entry("(", ETokenType.LPAREN),
			Map.entry(")", ETokenType.RPAREN), Map.entry("{", ETokenType.LBRACE), Map.entry("}", ETokenType.RBRACE),
			Map.entry("[", ETokenType.LBRACK), Map.entry("]", ETokenType.RBRACK), Map.entry(";", ETokenType.SEMICOLON),
			Map.entry(",", ETokenType.COMMA), Map.entry(".", ETokenType.DOT), Map.entry(":", ETokenType.COLON),
			Map.entry("@", ETokenType.AT_OPERATOR), Map.entry("=", ETokenType.EQ), Map.entry(">", ETokenType.GT),
			Map.entry("<", ETokenType.LT), Map.entry("!", ETokenType.NOT), Map.entry("~", ETokenType.COMP),
			Map.entry("?", ETokenType.QUESTION), Map.entry("+", ETokenType.PLUS), Map.entry("-", ETokenType.MINUS),
			Map.entry("*", ETokenType.MULT), Map.entry("/", ETokenType.DIV), Map.entry("&", ETokenType.AND),
			Map.entry("|", ETokenType.OR), Map.entry("^", ETokenType.XOR), Map.entry("%", ETokenType.MOD));

	/** The directives of conditional compilation, which take the rest of their line. */
	private static final List<String> DIRECTIVES = List.of("#if", "#elseif", "#else", "#endif");

	/** The open brackets, innermost last; line breaks directly within parentheses or brackets are no EOL tokens. */
	private final Deque<ETokenType> openBrackets = new ArrayDeque<>();

	/** Constructor. */
	SwiftScanner(String text, String originId) {
		super(text, ELanguage.SWIFT, originId);
	}

	@Override
	protected void scanNext() {
		char c = text.charAt(position);
		if (isLineBreak(c)) {
			// Inside "(" or "[" a line break is skipped, but directly inside "{" it is an EOL. So
			// in "f({ a\n b })" the EOL between a and b is kept.
			if (!openBrackets.isEmpty() && openBrackets.peekLast() != ETokenType.LBRACE) {
				skipTo(afterLineBreak(position));
			} else {
				addToken(ETokenType.EOL, afterLineBreak(position));
			}
		} else if (Character.isWhitespace(c) || c == '\uFEFF') {
			skipTo(position + 1);
		} else if (lookingAt("//")) {
			addToken(lookingAt("///") ? ETokenType.DOCUMENTATION_COMMENT_MARKDOWN : ETokenType.END_OF_LINE_COMMENT,
					endOfLine(position));
		} else if (lookingAt("/*")) {
			scanBlockComment(nestedBlockCommentEnd());
		} else if (c == '"' || (c == '#' && rawStringQuote(position) > 0)) {
			scanString();
		} else if (c == '#' && isDirective()) {
			addToken(ETokenType.PREPROCESSOR_DIRECTIVE, endOfLine(position));
		} else if (c == '`' && isBacktickIdentifier()) {
			// The closing backtick is the one isBacktickIdentifier found. The token keeps both
			// backticks, so "`class`" is one 7-character identifier.
			addToken(ETokenType.IDENTIFIER, text.indexOf('`', position + 1) + 1);
		} else if (isDigit(c)) {
			scanNumber();
		} else if (isIdentifierStart(c) || ((c == '#' || c == '$') && isIdentifierPart(charAt(position + 1)))) {
			scanWord();
		} else {
			scanOperator();
		}
	}

	/** Returns whether a word in backticks, closed on the same line, starts at the position. */
	private boolean isBacktickIdentifier() {
		// An empty "``", or a backtick closed only on a later line, is no identifier.
		int end = text.indexOf('`', position + 1);
		return end > position + 1 && end < endOfLine(position);
	}

	/** Returns the offset of the quote after the "#" signs of a raw string starting at the offset, or -1. */
	private int rawStringQuote(int offset) {
		int i = offset;
		// Takes any number of "#" signs; at an offset without "#" the method only tests for a
		// quote there.
		while (charAt(i) == '#') {
			i++;
		}
		if (charAt(i) == '"') {
			return i;
		}
		return -1;
	}

	/** Returns whether a directive of conditional compilation starts at the position. */
	private boolean isDirective() {
		for (String directive : DIRECTIVES) {
			if (lookingAt(directive) && !isIdentifierPart(charAt(position + directive.length()))) {
				return true;
			}
		}
		return false;
	}

	/** Scans a (raw, multi-line) string literal; an unterminated one ends before the line break or text end. */
	private void scanString() {
		int end = stringEnd(position);
		if (end < 0) {
			// Decodes the negative result of stringEnd: -11 means the token ends at offset 10.
			addToken(ETokenType.UNTERMINATED_STRING_LITERAL, -end - 1);
		} else {
			addToken(ETokenType.STRING_LITERAL, end);
		}
	}

	/**
	 * Returns the end of the string literal starting at the offset (with its "#" signs), or -(end + 1) if it is
	 * unterminated. Interpolations "\( ... )" may contain further strings.
	 */
	private int stringEnd(int offset) {
		int quote = rawStringQuote(offset);
		String hashes = text.substring(offset, quote);
		// The closing delimiter repeats the quote or quotes and the same number of "#" signs: for
		// ##"a"## it is "\"##". Escapes need the same signs, so in #"a\n"# the "\n" is plain text.
		boolean multiLine = text.startsWith("\"\"\"", quote);
		String closing = (multiLine ? "\"\"\"" : "\"") + hashes;
		String escape = "\\" + hashes;
		int i = quote + (multiLine ? 3 : 1);
		while (i < text.length()) {
			// Tested before escapes, yet an escaped quote such as \" is skipped whole by the
			// escape branch and never taken as closing.
			if (text.startsWith(closing, i)) {
				return i + closing.length();
			}
			// A single-line string ends unterminated at the line break, which is left for the next
			// EOL token.
			if (!multiLine && isLineBreak(text.charAt(i))) {
				return -i - 1;
			}
			if (text.startsWith(escape + "(", i)) {
				// "\(" (or "\#(" in a raw string) opens an interpolation, which is skipped as a
				// whole, including any strings in it.
				i = interpolationEnd(i + escape.length() + 1);
			} else if (text.startsWith(escape, i)) {
				// Skips the escape and the one character after it, e.g. \" or \\.
				i += escape.length() + 1;
			} else {
				i++;
			}
		}
		// A string unterminated up to the text end gives -(length + 1).
		return -text.length() - 1;
	}

	/** Returns the offset after the parenthesis that closes an interpolation whose content starts at the offset. */
	private int interpolationEnd(int offset) {
		// Counts parentheses from 1 down to 0, skipping inner strings whole so their parentheses
		// do not count. Returns the text length if the interpolation never closes.
		int depth = 1;
		int i = offset;
		while (i < text.length() && depth > 0) {
			char c = text.charAt(i);
			if (c == '"' || (c == '#' && rawStringQuote(i) > 0)) {
				int end = stringEnd(i);
				// An unterminated inner string is skipped to its end, and counting goes on.
				i = end < 0 ? -end - 1 : end;
				continue;
			}
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			}
			i++;
		}
		return i;
	}

	/** Scans an integer (decimal, hexadecimal, octal or binary) or floating point literal with underscores. */
	private void scanNumber() {
		int i = position;
		char next = Character.toLowerCase(charAt(i + 1));
		// Prefixes are case-insensitive here, so "0X1F" works too; the radix then limits the
		// digits.
		if (text.charAt(i) == '0' && (next == 'x' || next == 'o' || next == 'b')) {
			int radix = Map.of('x', 16, 'o', 8, 'b', 2).get(next);
			i = skipDigits(i + 2, radix);
			// A hexadecimal fraction needs a hex digit after the dot.
			if (radix == 16 && charAt(i) == '.' && Character.digit(charAt(i + 1), 16) >= 0) {
				i = skipDigits(i + 1, 16);
			}
			// Only a "p" exponent makes a hexadecimal floating point literal, e.g. "0x1.8p3".
			if (radix == 16 && Character.toLowerCase(charAt(i)) == 'p') {
				addToken(ETokenType.FLOATING_POINT_LITERAL, skipExponent(i + 1));
				return;
			}
			addToken(ETokenType.INTEGER_LITERAL, i);
			return;
		}
		boolean floatingPoint = false;
		i = skipDigits(i, 10);
		// A dot needs a digit after it, so "1...5" is the integer 1 followed by "...", and
		// "1.description" keeps 1 an integer.
		if (charAt(i) == '.' && isDigit(charAt(i + 1))) {
			floatingPoint = true;
			i = skipDigits(i + 1, 10);
		}
		if (Character.toLowerCase(charAt(i)) == 'e') {
			floatingPoint = true;
			i = skipExponent(i + 1);
		}
		addToken(floatingPoint ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, i);
	}

	/** Scans an identifier (also "$0" and "#word"), keyword, or boolean or nil literal. */
	private void scanWord() {
		// Starts after the first character, which may be "#" or "$" and is part of the word.
		int i = identifierEnd(position + 1);
		ETokenType type = WORDS.getOrDefault(text.substring(position, i), ETokenType.IDENTIFIER);
		// After a dot, keywords are member names ("x.default", "x.self"), while true, false and
		// nil keep their literal type.
		if (lastTokenType() == ETokenType.DOT && !type.isLiteral()) {
			type = ETokenType.IDENTIFIER;
		}
		addToken(type, i);
	}

	/** Scans an operator or delimiter (tracking the open brackets), or a single illegal character. */
	private void scanOperator() {
		scanOperator(OPERATORS);
		ETokenType type = lastTokenType();
		// A closing bracket pops the innermost open one whatever its kind. pollLast returns null
		// on an empty stack, so a stray closer changes nothing.
		if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
			openBrackets.addLast(type);
		} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
			openBrackets.pollLast();
		}
	}
}
