package eu.galriro.check.framework.scanner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scanner for C# source code. Whitespace is skipped; comments are kept as tokens ("//" as
 * {@link ETokenType#END_OF_LINE_COMMENT}, "///" and "/**" as {@link ETokenType#DOCUMENTATION_COMMENT}, "/*" as
 * {@link ETokenType#TRADITIONAL_COMMENT}). A '#' at the start of a line begins a preprocessor directive, one token up
 * to the end of the line ({@link ETokenType#PRAGMA_DIRECTIVE} for "#pragma", else
 * {@link ETokenType#PREPROCESSOR_DIRECTIVE}).
 * <p>
 * Regular, verbatim ("@"), interpolated ("$", "$@", "@$") and raw ("""...""") strings are each one
 * {@link ETokenType#STRING_LITERAL} including their prefix; strings nested in interpolation holes stay part of it.
 * "@" before a name makes a verbatim identifier ("@class" is an identifier). Keywords without a token type of their own
 * (e.g. namespace, foreach, object, readonly, sealed, virtual) are identifiers, as are the contextual keywords other
 * than var, dynamic, partial, when, where, async, await and yield (only before "return" or "break"). "=>" is
 * {@link ETokenType#ARROW}, "->" {@link ETokenType#POINTERTO}, "::" {@link ETokenType#DOUBLE_COLON} and "??"
 * {@link ETokenType#DOUBLE_QUESTION}. As in the Java scanner, a closing angle bracket is always a single
 * {@link ETokenType#GT}.
 */
class CsScanner extends ScannerBase {

	/** The words with a token type other than identifier. */
	private static final Map<String, ETokenType> WORDS = new HashMap<>();

	static {
		addKeywords(WORDS, List.of(ETokenType.ABSTRACT, ETokenType.AS, ETokenType.ASYNC, ETokenType.AWAIT,
				ETokenType.BOOL, ETokenType.BREAK, ETokenType.BYTE, ETokenType.CASE, ETokenType.CATCH, ETokenType.CHAR,
				ETokenType.CLASS, ETokenType.CONST, ETokenType.CONTINUE, ETokenType.DEFAULT, ETokenType.DO,
				ETokenType.DOUBLE, ETokenType.DYNAMIC, ETokenType.ELSE, ETokenType.ENUM, ETokenType.EXPLICIT,
				ETokenType.EXTERN, ETokenType.FINALLY, ETokenType.FLOAT, ETokenType.FOR, ETokenType.GOTO, ETokenType.IF,
				ETokenType.IN, ETokenType.INT, ETokenType.INTERFACE, ETokenType.INTERNAL, ETokenType.IS,
				ETokenType.LONG, ETokenType.NEW, ETokenType.OUT, ETokenType.OVERRIDE, ETokenType.PARTIAL,
				ETokenType.PRIVATE, ETokenType.PROTECTED, ETokenType.PUBLIC, ETokenType.RETURN, ETokenType.SHORT,
				ETokenType.SIZEOF, ETokenType.STATIC, ETokenType.STRING, ETokenType.STRUCT, ETokenType.SWITCH,
				ETokenType.THIS, ETokenType.THROW, ETokenType.TRY, ETokenType.USING, ETokenType.VAR, ETokenType.VOID,
				ETokenType.VOLATILE, ETokenType.WHEN, ETokenType.WHERE, ETokenType.WHILE));
		WORDS.put("true", ETokenType.BOOLEAN_LITERAL);
		WORDS.put("false", ETokenType.BOOLEAN_LITERAL);
		WORDS.put("null", ETokenType.NULL_LITERAL);
	}

	/** Operators and separators; longer ones come first so that the longest match wins. */
	private static final List<Map.Entry<String, ETokenType>> OPERATORS = List.of(Map.entry("<<=", ETokenType.LSHIFTEQ),
			Map.entry(">>=", ETokenType.RSHIFTEQ), Map.entry("??=", ETokenType.ASSIGNMENT),
			Map.entry("=>", ETokenType.ARROW), Map.entry("->", ETokenType.POINTERTO),
			Map.entry("::", ETokenType.DOUBLE_COLON), Map.entry("??", ETokenType.DOUBLE_QUESTION),
			Map.entry("++", ETokenType.PLUSPLUS), Map.entry("--", ETokenType.MINUSMINUS),
			Map.entry("&&", ETokenType.ANDAND), Map.entry("||", ETokenType.OROR), Map.entry("==", ETokenType.EQEQ),
			Map.entry("!=", ETokenType.NOTEQ), Map.entry("<=", ETokenType.LE), Map.entry(">=", ETokenType.GE),
			Map.entry("+=", ETokenType.PLUSEQ), Map.entry("-=", ETokenType.MINUSEQ), Map.entry("*=", ETokenType.MULTEQ),
			Map.entry("/=", ETokenType.DIVEQ), Map.entry("&=", ETokenType.ANDEQ), Map.entry("|=", ETokenType.OREQ),
			Map.entry("^=", ETokenType.XOREQ), Map.entry("%=", ETokenType.MODEQ), Map.entry("<<", ETokenType.LSHIFT),
			Map.entry("..", ETokenType.ELLIPSIS), Map.entry("(", ETokenType.LPAREN), Map.entry(")", ETokenType.RPAREN),
			Map.entry("{", ETokenType.LBRACE), Map.entry("}", ETokenType.RBRACE), Map.entry("[", ETokenType.LBRACK),
			Map.entry("]", ETokenType.RBRACK), Map.entry(";", ETokenType.SEMICOLON), Map.entry(",", ETokenType.COMMA),
			Map.entry(".", ETokenType.DOT), Map.entry("=", ETokenType.EQ), Map.entry(">", ETokenType.GT),
			Map.entry("<", ETokenType.LT), Map.entry("!", ETokenType.NOT), Map.entry("~", ETokenType.COMP),
			Map.entry("?", ETokenType.QUESTION), Map.entry(":", ETokenType.COLON), Map.entry("+", ETokenType.PLUS),
			Map.entry("-", ETokenType.MINUS), Map.entry("*", ETokenType.MULT), Map.entry("/", ETokenType.DIV),
			Map.entry("&", ETokenType.AND), Map.entry("|", ETokenType.OR), Map.entry("^", ETokenType.XOR),
			Map.entry("%", ETokenType.MOD));

	/** Constructor. */
	CsScanner(String text, String originId) {
		super(text, ELanguage.CS, originId);
	}

	@Override
	protected void scanNext() {
		char c = text.charAt(position);
		if (Character.isWhitespace(c) || c == '\uFEFF') {
			skipTo(position + 1);
		} else if (lookingAt("//")) {
			ETokenType type = ETokenType.END_OF_LINE_COMMENT;
			if (lookingAt("///") && !lookingAt("////")) {
				type = ETokenType.DOCUMENTATION_COMMENT;
			}
			addToken(type, endOfLine(position));
		} else if (lookingAt("/*")) {
			scanBlockComment(blockCommentEnd(position));
		} else if (c == '#' && isAtLineStart()) {
			ETokenType type = ETokenType.PREPROCESSOR_DIRECTIVE;
			if (nextWordIs(position + 1, "pragma")) {
				type = ETokenType.PRAGMA_DIRECTIVE;
			}
			// A C# directive ends at the line break, and a trailing comment stays inside it.
			addToken(type, endOfLine(position));
		} else if (isStringStart(position)) {
			addToken(ETokenType.STRING_LITERAL, skipString(position));
		} else if (c == '\'') {
			scanCharacter();
		} else if (isDigit(c) || (c == '.' && isDigit(charAt(position + 1)))) {
			scanNumber();
		} else if (c == '@' && Character.isJavaIdentifierStart(charAt(position + 1))) {
			// The token includes the '@'.
			addToken(ETokenType.IDENTIFIER, javaIdentifierEnd(position + 1));
		} else if (Character.isJavaIdentifierStart(text.codePointAt(position))) {
			scanWord();
		} else {
			scanOperator(OPERATORS);
		}
	}

	/** Returns whether only whitespace precedes the position on its line. */
	private boolean isAtLineStart() {
		// Walks back to the previous line break or to the start of the text.
		for (int i = position - 1; i >= 0 && !isLineBreak(text.charAt(i)); i--) {
			if (!Character.isWhitespace(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether a string literal (possibly with "@" and "$" prefixes) starts at the offset. */
	private boolean isStringStart(int offset) {
		int i = offset;
		// At most two '@' or '$' prefix characters come first ("$@", "@$"); further '$' mark a raw
		// interpolated string like $$"""...""".
		while (i < offset + 2 && (charAt(i) == '@' || charAt(i) == '$')) {
			i++;
		}
		while (charAt(i) == '$') {
			i++;
		}
		return charAt(i) == '"';
	}

	/**
	 * Returns the offset after the string literal starting at the offset. Unterminated regular strings end at the line
	 * break, the others at the end of the text.
	 */
	private int skipString(int offset) {
		int i = offset;
		boolean verbatim = false;
		int dollars = 0;
		// The caller has checked that a quote follows, so this loop ends at it.
		while (text.charAt(i) != '"') {
			if (text.charAt(i) == '@') {
				verbatim = true;
			} else {
				dollars++;
			}
			i++;
		}
		// Three quotes start a raw string, unless the string is verbatim.
		if (!verbatim && text.startsWith("\"\"\"", i)) {
			return skipRawString(i);
		}
		i++;
		// The depth counts the braces of an interpolation hole. Inside a hole, nested strings and
		// characters are skipped whole, so their quotes do not end the outer string.
		int depth = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (depth > 0) {
				if (c == '{') {
					depth++;
				} else if (c == '}') {
					depth--;
				} else if (isStringStart(i)) {
					// The -1 makes up for the increment at the end of the loop.
					i = skipString(i) - 1;
				} else if (c == '\'') {
					i = skipCharacter(i) - 1;
				}
			} else if (c == '"') {
				// In verbatim strings a doubled quote stands for one quote and does not close the
				// string.
				if (!verbatim || charAt(i + 1) != '"') {
					return i + 1;
				}
				i++;
			} else if (c == '\\' && !verbatim) {
				// The escaped character is skipped, e.g. \".
				i++;
			} else if (isLineBreak(c) && !verbatim) {
				// A regular string ends before the line break; verbatim strings may span lines.
				return i;
			} else if (dollars > 0 && c == '{') {
				// "{{" is a literal brace and does not open a hole.
				if (charAt(i + 1) == '{') {
					i++;
				} else {
					depth = 1;
				}
			}
			i++;
		}
		return text.length();
	}

	/** Returns the offset after the raw string whose opening quotes start at the offset. */
	private int skipRawString(int quoteOffset) {
		int quotes = quoteOffset;
		// The delimiter is the whole run of three or more quotes, and the string closes at the
		// next run of the same length. Holes in raw strings are not tracked.
		while (charAt(quotes) == '"') {
			quotes++;
		}
		String delimiter = text.substring(quoteOffset, quotes);
		int end = text.indexOf(delimiter, quotes);
		if (end < 0) {
			return text.length();
		}
		return end + delimiter.length();
	}

	/** Scans a character literal; without closing quote before the line break it is unterminated. */
	private void scanCharacter() {
		int end = skipCharacter(position);
		// The length check keeps a lone opening quote from counting as its own closing quote.
		if (charAt(end - 1) == '\'' && end > position + 1) {
			addToken(ETokenType.CHARACTER_LITERAL, end);
		} else {
			addToken(ETokenType.UNTERMINATED_CHARACTER_LITERAL, end);
		}
	}

	/** Returns the offset after the character literal starting at the offset, or of the line break ending it. */
	private int skipCharacter(int offset) {
		int i = offset + 1;
		while (i < text.length() && !isLineBreak(text.charAt(i))) {
			char c = text.charAt(i);
			if (c == '\'') {
				return i + 1;
			}
			if (c == '\\') {
				// The escaped character is skipped, so '\'' is one literal.
				i++;
			}
			i++;
		}
		// An escape at the very end of the text can step one past it, so the result is capped.
		return Math.min(i, text.length());
	}

	/** Scans a decimal, hexadecimal or binary number with underscores, fraction, exponent and suffix. */
	private void scanNumber() {
		int i = position;
		boolean floatingPoint = false;
		// Lowercased so that "0X" and "0B" are recognised too.
		char next = Character.toLowerCase(charAt(i + 1));
		if (text.charAt(i) == '0' && next == 'x') {
			i = skipDigits(i + 2, 16);
		} else if (text.charAt(i) == '0' && next == 'b') {
			i = skipDigits(i + 2, 2);
		} else {
			i = skipDigits(i, 10);
			// The dot must be followed by a digit, so "1.ToString()" is an integer followed by a
			// dot.
			if (charAt(i) == '.' && isDigit(charAt(i + 1))) {
				floatingPoint = true;
				i = skipDigits(i + 1, 10);
			}
			if (Character.toLowerCase(charAt(i)) == 'e') {
				floatingPoint = true;
				i++;
				if (charAt(i) == '+' || charAt(i) == '-') {
					i++;
				}
				i = skipDigits(i, 10);
			}
			// The suffixes f, d and m make a literal floating point even without a fraction, e.g.
			// "1m".
			if ("fFdDmM".indexOf(charAt(i)) >= 0) {
				floatingPoint = true;
				i++;
			}
		}
		// The u and l suffixes are consumed only for integers, e.g. "0xFFuL".
		while (!floatingPoint && "uUlL".indexOf(charAt(i)) >= 0) {
			i++;
		}
		addToken(floatingPoint ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, i);
	}

	/** Scans an identifier, keyword, or boolean or null literal. */
	private void scanWord() {
		int end = javaIdentifierEnd(position);
		String word = text.substring(position, end);
		ETokenType type = WORDS.getOrDefault(word, ETokenType.IDENTIFIER);
		// "yield" is a keyword only directly before "return" or "break"; otherwise it is an
		// identifier.
		if (word.equals("yield")) {
			if (nextWordIs(end, "return") || nextWordIs(end, "break")) {
				type = ETokenType.YIELD;
			}
		}
		addToken(type, end);
	}

	/** Returns whether the given word follows the offset after optional whitespace. */
	private boolean nextWordIs(int offset, String word) {
		int i = offset;
		while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		// The word must end there, so "returned" does not count as "return".
		return text.startsWith(word, i) && javaIdentifierEnd(i) == i + word.length();
	}
}
