package eu.galriro.check.framework.scanner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scanner for Python (2 and 3) source code. Whitespace is skipped, but every line break outside brackets that is not
 * escaped by a backslash is an {@link ETokenType#EOL} token (also after blank and comment lines), so that the
 * indentation of a line follows from the offset of its first token and the preceding EOL. "#" comments are
 * {@link ETokenType#END_OF_LINE_COMMENT}s. String literals keep their prefix (r, u, b, f and combinations); a
 * triple-quoted string that forms a line on its own (a docstring) is a {@link ETokenType#DOCUMENTATION_COMMENT}, other
 * triple-quoted strings are string literals. Decimal integers follow Python 3, so the Python 2 forms split: "0777"
 * into "0" and "777", "10L" into "10" and the identifier "L". "and", "or" and "not" are {@link ETokenType#ANDAND},
 * {@link ETokenType#OROR} and {@link ETokenType#NOT}, "&lt;&gt;" is {@link ETokenType#NOTEQ}, ":=" is
 * {@link ETokenType#ASSIGNMENT}; "print" and "exec" stay identifiers.
 */
class PythonScanner extends ScannerBase {

	/** The keywords and the words of literals. */
	private static final Map<String, ETokenType> WORDS = new HashMap<>();

	static {
		// addKeywords takes the lower-case enum names, so these become "as", "assert" and so on;
		// the words below have other types or capitals and are put in by hand.
		addKeywords(WORDS, List.of(ETokenType.AS, ETokenType.ASSERT, ETokenType.ASYNC, ETokenType.AWAIT,
				ETokenType.BREAK, ETokenType.CLASS, ETokenType.CONTINUE, ETokenType.DEF, ETokenType.DEL,
				ETokenType.ELIF, ETokenType.ELSE, ETokenType.EXCEPT, ETokenType.FINALLY, ETokenType.FOR,
				ETokenType.FROM, ETokenType.GLOBAL, ETokenType.IF, ETokenType.IMPORT, ETokenType.IN, ETokenType.IS,
				ETokenType.LAMBDA, ETokenType.NONLOCAL, ETokenType.PASS, ETokenType.RAISE, ETokenType.RETURN,
				ETokenType.SELF, ETokenType.TRY, ETokenType.WHILE, ETokenType.WITH, ETokenType.YIELD));
		WORDS.put("and", ETokenType.ANDAND);
		WORDS.put("or", ETokenType.OROR);
		WORDS.put("not", ETokenType.NOT);
		WORDS.put("True", ETokenType.BOOLEAN_LITERAL);
		WORDS.put("False", ETokenType.BOOLEAN_LITERAL);
		WORDS.put("None", ETokenType.NULL_LITERAL);
	}

	/** Operators and delimiters; longer ones come first so that the longest match wins. */
	private static final List<Map.Entry<String, ETokenType>> OPERATORS = List.of(Map.entry("**=", ETokenType.POWEREQ),
			Map.entry("//=", ETokenType.FLOORDIVEQ), Map.entry(">>=", ETokenType.RSHIFTEQ),
			Map.entry("<<=", ETokenType.LSHIFTEQ), Map.entry("...", ETokenType.ELLIPSIS),
			Map.entry("**", ETokenType.POWER), Map.entry("//", ETokenType.FLOORDIV), Map.entry(">>", ETokenType.RSHIFT),
			Map.entry("<<", ETokenType.LSHIFT), Map.entry("->", ETokenType.ARROW), Map.entry(":=", ETokenType.ASSIGNMENT),
			Map.entry("==", ETokenType.EQEQ), Map.entry("!=", ETokenType.NOTEQ), Map.entry("<>", ETokenType.NOTEQ),
			Map.entry("<=", ETokenType.LE), Map.entry(">=", ETokenType.GE), Map.entry("+=", ETokenType.PLUSEQ),
			Map.entry("-=", ETokenType.MINUSEQ), Map.entry("*=", ETokenType.MULTEQ), Map.entry("/=", ETokenType.DIVEQ),
			Map.entry("%=", ETokenType.MODEQ), Map.entry("&=", ETokenType.ANDEQ), Map.entry("|=", ETokenType.OREQ),
			Map.entry("^=", ETokenType.XOREQ), Map.entry("@=", ETokenType.ATEQ), Map.entry("(", ETokenType.LPAREN),
			Map.entry(")", ETokenType.RPAREN), Map.entry("[", ETokenType.LBRACK), Map.entry("]", ETokenType.RBRACK),
			Map.entry("{", ETokenType.LBRACE), Map.entry("}", ETokenType.RBRACE), Map.entry(",", ETokenType.COMMA),
			Map.entry(":", ETokenType.COLON), Map.entry(";", ETokenType.SEMICOLON), Map.entry(".", ETokenType.DOT),
			Map.entry("=", ETokenType.EQ), Map.entry("<", ETokenType.LT), Map.entry(">", ETokenType.GT),
			Map.entry("+", ETokenType.PLUS), Map.entry("-", ETokenType.MINUS), Map.entry("*", ETokenType.MULT),
			Map.entry("/", ETokenType.DIV), Map.entry("%", ETokenType.MOD), Map.entry("&", ETokenType.AND),
			Map.entry("|", ETokenType.OR), Map.entry("^", ETokenType.XOR), Map.entry("~", ETokenType.COMP),
			Map.entry("@", ETokenType.AT_OPERATOR), Map.entry("`", ETokenType.BACKTICK));

	/** The nesting depth of brackets; line breaks within brackets are no EOL tokens. */
	private int bracketDepth;

	/** Constructor. */
	PythonScanner(String text, String originId) {
		super(text, ELanguage.PYTHON, originId);
	}

	@Override
	protected void scanNext() {
		char c = text.charAt(position);
		if (isLineBreak(c)) {
			// Inside brackets a line break continues the logical line. bracketDepth is never
			// negative, so unbalanced closers cannot hide later EOLs.
			if (bracketDepth > 0) {
				skipTo(afterLineBreak(position));
			} else {
				addToken(ETokenType.EOL, afterLineBreak(position));
			}
		} else if (c == '\\' && isLineBreak(charAt(position + 1))) {
			// A backslash directly before a line break joins the lines, so no EOL is produced;
			// "\\\r\n" is skipped as a whole.
			skipTo(afterLineBreak(position + 1));
		} else if (Character.isWhitespace(c) || c == '\uFEFF') {
			skipTo(position + 1);
		} else if (c == '#') {
			addToken(ETokenType.END_OF_LINE_COMMENT, endOfLine(position));
		} else if (stringPrefixLength() >= 0) {
			scanString(position + stringPrefixLength());
		} else if (isDigit(c) || (c == '.' && isDigit(charAt(position + 1)))) {
			scanNumber();
		} else if (Character.isUnicodeIdentifierStart(c) || c == '_') {
			scanWord();
		} else {
			scanOperator();
		}
	}

	/** Returns the length of the string prefix (0 to 2 letters) if a string starts at the position, else -1. */
	private int stringPrefixLength() {
		// Up to two prefix letters and then a quote: "rb'" gives 2 and "'" gives 0, while "bar"
		// gives -1 at the "a" and "rbx" gives -1 at the "x".
		for (int length = 0; length <= 2; length++) {
			char c = charAt(position + length);
			if (c == '"' || c == '\'') {
				return length;
			}
			if ("rRuUbBfF".indexOf(c) < 0) {
				return -1;
			}
		}
		return -1;
	}

	/** Scans a (possibly triple-quoted) string whose opening quote is at the given offset. */
	private void scanString(int quoteOffset) {
		char quote = text.charAt(quoteOffset);
		String delimiter = String.valueOf(quote);
		// Three equal quotes open a triple-quoted string. The empty string "''" has only two and
		// stays single-quoted.
		if (text.startsWith(delimiter.repeat(3), quoteOffset)) {
			delimiter = delimiter.repeat(3);
		}
		boolean triple = delimiter.length() == 3;
		int i = quoteOffset + delimiter.length();
		while (i < text.length()) {
			char c = text.charAt(i);
			if (text.startsWith(delimiter, i)) {
				int end = i + delimiter.length();
				addToken(triple && isDocString(end) ? ETokenType.DOCUMENTATION_COMMENT : ETokenType.STRING_LITERAL,
						end);
				return;
			}
			// A single-quoted string stops before an unescaped line break, so the line break still
			// becomes an EOL token.
			if (!triple && isLineBreak(c)) {
				break;
			}
			if (c == '\\' && i + 1 < text.length()) {
				// An escaped line break is skipped as one unit, so "\r\n" after a backslash does
				// not end a single-quoted string.
				i = isLineBreak(text.charAt(i + 1)) ? afterLineBreak(i + 1) : i + 2;
				continue;
			}
			i++;
		}
		// At this point i is before the line break of a single-quoted string, or at the end of the
		// text.
		addToken(ETokenType.UNTERMINATED_STRING_LITERAL, i);
	}

	/**
	 * Returns whether the triple-quoted string from the position to the given end is a line on its own: it starts a
	 * line (only indentation before it) and nothing but whitespace or a comment follows it on its line.
	 */
	private boolean isDocString(int end) {
		// No token has been added for the string yet, so a null or EOL last token means only
		// indentation precedes it on its line. Inside brackets it is never a docstring.
		if (bracketDepth > 0 || (lastTokenType() != null && lastTokenType() != ETokenType.EOL)) {
			return false;
		}
		int i = end;
		while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
			i++;
		}
		// A trailing comment or the end of the text also makes it a line of its own.
		return i == text.length() || isLineBreak(text.charAt(i)) || text.charAt(i) == '#';
	}

	/**
	 * Scans a number: prefixed hexadecimal, octal or binary integers, decimal integers (a leading zero only in "0"
	 * or "00..."), floating point numbers with fraction or exponent, and imaginary numbers ("j" suffix, scanned as
	 * floating point literals). A Python 2 "L" suffix is not part of the literal.
	 */
	private void scanNumber() {
		int i = position;
		char next = Character.toLowerCase(charAt(i + 1));
		if (text.charAt(i) == '0' && (next == 'x' || next == 'o' || next == 'b')) {
			// next is already lower case, so "0X1F" and "0x1F" both use radix 16; "0b102" stops
			// after "0b10".
			int radix = Map.of('x', 16, 'o', 8, 'b', 2).get(next);
			addToken(ETokenType.INTEGER_LITERAL, skipDigits(i + 2, radix));
			return;
		}
		i = skipDigits(i, 10);
		boolean floatingPoint = false;
		if (charAt(i) == '.') {
			floatingPoint = true;
			i = skipDigits(i + 1, 10);
		}
		char exponent = Character.toLowerCase(charAt(i));
		// sign is 1 for "1e+5" and 0 for "1e5". In "1e" or "1e+" no digit follows, so the literal
		// stays the integer "1".
		int sign = charAt(i + 1) == '+' || charAt(i + 1) == '-' ? 1 : 0;
		if (exponent == 'e' && isDigit(charAt(i + 1 + sign))) {
			floatingPoint = true;
			i = skipDigits(i + 1 + sign, 10);
		}
		if (Character.toLowerCase(charAt(i)) == 'j') {
			floatingPoint = true;
			i++;
		}
		// A zero-led integer takes only zeros and underscores, so "0777" becomes "0" and "777".
		// "0.5", "0e5" and "0j" have already become floating point.
		if (!floatingPoint && text.charAt(position) == '0') {
			i = position;
			while (charAt(i) == '0' || charAt(i) == '_') {
				i++;
			}
		}
		addToken(floatingPoint ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, i);
	}

	/** Scans an identifier, keyword, or boolean or None literal. */
	private void scanWord() {
		int i = position;
		// This steps by code point, so letters outside the BMP are kept whole.
		while (i < text.length() && Character.isUnicodeIdentifierPart(text.codePointAt(i))) {
			i += Character.charCount(text.codePointAt(i));
		}
		addToken(WORDS.getOrDefault(text.substring(position, i), ETokenType.IDENTIFIER), i);
	}

	/** Scans an operator or delimiter (tracking the bracket depth), or a single illegal character. */
	private void scanOperator() {
		// scanOperator always adds exactly one token, so the last token type is the one just
		// scanned.
		scanOperator(OPERATORS);
		ETokenType type = lastTokenType();
		if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
			bracketDepth++;
		} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
			// A closing bracket without an opener keeps the depth at 0.
			bracketDepth = Math.max(0, bracketDepth - 1);
		}
	}
}
