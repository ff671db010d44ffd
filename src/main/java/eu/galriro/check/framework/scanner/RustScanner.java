package eu.galriro.check.framework.scanner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scanner for Rust source code. Whitespace is skipped; comments nest and are kept as tokens ("//" as
 * {@link ETokenType#END_OF_LINE_COMMENT}, "///" and "//!" as {@link ETokenType#DOCUMENTATION_COMMENT_MARKDOWN},
 * "/**" and "/*!" as {@link ETokenType#DOCUMENTATION_COMMENT}, else {@link ETokenType#TRADITIONAL_COMMENT}). Strings
 * (also byte, C and raw strings with their prefix) are one token each, as are character and byte literals; a lifetime
 * or loop label ("'a") is an identifier, as is a raw identifier ("r#type"). A word after a dot is an identifier; the
 * other keywords with an own token type keep it ("macro_rules" is {@link ETokenType#MACRO_RULES}), the remaining ones
 * (e.g. fn, mut, impl, match) are identifiers. Number literals keep their type suffix. "=>" is
 * {@link ETokenType#EQGT}, "::" {@link ETokenType#DOUBLE_COLON}, ranges ("..", "..=", "...") are
 * {@link ETokenType#ELLIPSIS}, "#" of attributes is {@link ETokenType#ATTRIBUTE_INDICATOR} and "$" of macro
 * metavariables and repetitions {@link ETokenType#DOLLAR}. As in the Java scanner, a closing angle bracket is always a
 * single {@link ETokenType#GT}.
 */
class RustScanner extends ScannerBase {

	/** The words with a token type other than identifier. */
	private static final Map<String, ETokenType> WORDS = new HashMap<>();

	static {
		// The lower-case names become the keys; MACRO_RULES, for example, becomes "macro_rules".
		addKeywords(WORDS, List.of(ETokenType.AS, ETokenType.ASYNC, ETokenType.AWAIT, ETokenType.BREAK,
				ETokenType.CONST, ETokenType.CONTINUE, ETokenType.ELSE, ETokenType.ENUM, ETokenType.EXTERN,
				ETokenType.FOR, ETokenType.IF, ETokenType.IN, ETokenType.LET, ETokenType.MACRO_RULES,
				ETokenType.RETURN, ETokenType.SELF, ETokenType.STATIC, ETokenType.STRUCT, ETokenType.SUPER,
				ETokenType.TYPE, ETokenType.WHERE, ETokenType.WHILE));
		WORDS.put("true", ETokenType.BOOLEAN_LITERAL);
		WORDS.put("false", ETokenType.BOOLEAN_LITERAL);
	}

	/** Operators and delimiters; longer ones come first so that the longest match wins. */
	private static final List<Map.Entry<String, ETokenType>> OPERATORS = List.of(
			Map.entry("<<=", ETokenType.LSHIFTEQ), Map.entry(">>=", ETokenType.RSHIFTEQ),
			Map.entry("...", ETokenType.ELLIPSIS), Map.entry("..=", ETokenType.ELLIPSIS),
			Map.entry("..", ETokenType.ELLIPSIS), Map.entry("::", ETokenType.DOUBLE_COLON),
			Map.entry("->", ETokenType.ARROW), Map.entry("=>", ETokenType.EQGT), Map.entry("&&", ETokenType.ANDAND),
			Map.entry("||", ETokenType.OROR), Map.entry("==", ETokenType.EQEQ), Map.entry("!=", ETokenType.NOTEQ),
			Map.entry("<=", ETokenType.LE), Map.entry(">=", ETokenType.GE), Map.entry("+=", ETokenType.PLUSEQ),
			Map.entry("-=", ETokenType.MINUSEQ), Map.entry("*=", ETokenType.MULTEQ), Map.entry("/=", ETokenType.DIVEQ),
			Map.entry("%=", ETokenType.MODEQ), Map.entry("&=", ETokenType.ANDEQ), Map.entry("|=", ETokenType.OREQ),
			Map.entry("^=", ETokenType.XOREQ), Map.entry("<<", ETokenType.LSHIFT), Map.entry("(", ETokenType.LPAREN),
			Map.entry(")", ETokenType.RPAREN), Map.entry("{", ETokenType.LBRACE), Map.entry("}", ETokenType.RBRACE),
			Map.entry("[", ETokenType.LBRACK), Map.entry("]", ETokenType.RBRACK), Map.entry(";", ETokenType.SEMICOLON),
			Map.entry(",", ETokenType.COMMA), Map.entry(".", ETokenType.DOT), Map.entry(":", ETokenType.COLON),
			Map.entry("#", ETokenType.ATTRIBUTE_INDICATOR), Map.entry("$", ETokenType.DOLLAR),
			Map.entry("@", ETokenType.AT_OPERATOR), Map.entry("=", ETokenType.EQ), Map.entry(">", ETokenType.GT),
			Map.entry("<", ETokenType.LT), Map.entry("!", ETokenType.NOT), Map.entry("?", ETokenType.QUESTION),
			Map.entry("+", ETokenType.PLUS), Map.entry("-", ETokenType.MINUS), Map.entry("*", ETokenType.MULT),
			Map.entry("/", ETokenType.DIV), Map.entry("&", ETokenType.AND), Map.entry("|", ETokenType.OR),
			Map.entry("^", ETokenType.XOR), Map.entry("%", ETokenType.MOD));

	/** Constructor. */
	RustScanner(String text, String originId) {
		super(text, ELanguage.RUST, originId);
	}

	@Override
	protected void scanNext() {
		char c = text.charAt(position);
		if (Character.isWhitespace(c) || c == '\uFEFF') {
			skipTo(position + 1);
		} else if (lookingAt("//")) {
			// "////" is a plain comment, while "///" and "//!" are documentation.
			boolean doc = (lookingAt("///") && !lookingAt("////")) || lookingAt("//!");
			addToken(doc ? ETokenType.DOCUMENTATION_COMMENT_MARKDOWN : ETokenType.END_OF_LINE_COMMENT,
					endOfLine(position));
		} else if (lookingAt("/*")) {
			boolean doc = (lookingAt("/**") && !lookingAt("/**/") && !lookingAt("/***")) || lookingAt("/*!");
			addToken(doc ? ETokenType.DOCUMENTATION_COMMENT : ETokenType.TRADITIONAL_COMMENT, nestedBlockCommentEnd());
		} else if (c == '\'') {
			scanQuote(position);
		} else if (isDigit(c)) {
			scanNumber();
		} else if (isIdentifierStart(c)) {
			scanPrefixedLiteralOrWord();
		} else if (c == '"') {
			scanString(position);
		} else {
			scanOperator(OPERATORS);
		}
	}

	/**
	 * Scans a character literal whose quote is at the offset (the token starts at the position, which may hold a "b"
	 * prefix), or a lifetime. A quote not closed on its line gives an unterminated literal of the next character.
	 */
	private void scanQuote(int quote) {
		if (charAt(quote + 1) == '\\') {
			int i = quote + 3;
			while (i < text.length() && text.charAt(i) != '\'' && !isLineBreak(text.charAt(i))) {
				i++;
			}
			if (charAt(i) == '\'') {
				addToken(ETokenType.CHARACTER_LITERAL, i + 1);
			} else {
				addToken(ETokenType.UNTERMINATED_CHARACTER_LITERAL, i);
			}
			return;
		}
		int next = quote + 1;
		// Stepping by code point keeps a surrogate pair together. At the end of the text afterChar
		// equals next.
		int afterChar = next < text.length() ? next + Character.charCount(text.codePointAt(next)) : next;
		// "'a'" is a character literal; "'a" without a closing quote falls through to the lifetime
		// branch.
		if (afterChar > next && charAt(afterChar) == '\'' && !isLineBreak(text.charAt(next))) {
			addToken(ETokenType.CHARACTER_LITERAL, afterChar + 1);
		} else if (quote == position && isIdentifierStart(charAt(next))) {
			addToken(ETokenType.IDENTIFIER, identifierEnd(next));
		} else {
			// The token never includes a line break; a lone "'" at the end of the text gives just
			// "'".
			addToken(ETokenType.UNTERMINATED_CHARACTER_LITERAL, Math.min(afterChar, endOfLine(position)));
		}
	}

	/**
	 * Scans a string literal whose quote or "r" of a raw string is at the offset (the token starts at the position,
	 * which may hold a "b" or "c" prefix). An unterminated one runs to the end of the text.
	 */
	private void scanString(int offset) {
		if (text.charAt(offset) == 'r') {
			int quote = offset + 1;
			while (charAt(quote) == '#') {
				quote++;
			}
			// For r##"x"## the quote is 3 after the "r", so there are 2 hashes and the closing is
			// "\"##".
			String closing = "\"" + "#".repeat(quote - offset - 1);
			int end = text.indexOf(closing, quote + 1);
			if (end < 0) {
				addToken(ETokenType.UNTERMINATED_STRING_LITERAL, text.length());
			} else {
				addToken(ETokenType.STRING_LITERAL, end + closing.length());
			}
			return;
		}
		int i = offset + 1;
		while (i < text.length() && text.charAt(i) != '"') {
			// A backslash skips the escaped character, so \" does not close the string. The step
			// may pass the end of the text, which the loop guard handles.
			i += text.charAt(i) == '\\' ? 2 : 1;
		}
		if (i < text.length()) {
			addToken(ETokenType.STRING_LITERAL, i + 1);
		} else {
			addToken(ETokenType.UNTERMINATED_STRING_LITERAL, text.length());
		}
	}

	/** Returns the offset of a (raw) string after the prefix length at the position, or -1 if there is none. */
	private int rawOrPlainString(int prefixLength) {
		// The prefix length is 1 for "b" and "c" and 0 for "r". The result is the offset of the
		// quote or of the "r", as scanString expects.
		int i = position + prefixLength;
		if (charAt(i) == '"') {
			return i;
		}
		if (charAt(i) == 'r') {
			int quote = i + 1;
			while (charAt(quote) == '#') {
				quote++;
			}
			// "r#type" has no quote after its hashes and is left to the raw identifier branch.
			if (charAt(quote) == '"') {
				return i;
			}
		}
		return -1;
	}

	/** Scans a byte, C or raw string, a byte literal, a raw identifier, or a word. */
	private void scanPrefixedLiteralOrWord() {
		char c = text.charAt(position);
		if (c == 'b' && charAt(position + 1) == '\'') {
			scanQuote(position + 1);
			return;
		}
		int stringStart = -1;
		if (c == 'b' || c == 'c') {
			stringStart = rawOrPlainString(1);
		} else if (c == 'r') {
			stringStart = rawOrPlainString(0);
		}
		if (stringStart >= 0) {
			scanString(stringStart);
		} else if (lookingAt("r#") && isIdentifierStart(charAt(position + 2))) {
			addToken(ETokenType.IDENTIFIER, identifierEnd(position + 2));
		} else {
			int end = identifierEnd(position);
			ETokenType type = WORDS.getOrDefault(text.substring(position, end), ETokenType.IDENTIFIER);
			// After a dot, as in "x.await", a keyword is a field or method name. Only words whose
			// type is a literal keep that type.
			if (lastTokenType() == ETokenType.DOT && !type.isLiteral()) {
				type = ETokenType.IDENTIFIER;
			}
			addToken(type, end);
		}
	}

	/**
	 * Scans an integer (decimal, hexadecimal, octal or binary) or floating point literal with underscores and type
	 * suffix. After a dot (a tuple index) only an integer is scanned.
	 */
	private void scanNumber() {
		int i = position;
		char next = Character.toLowerCase(charAt(i + 1));
		if (text.charAt(i) == '0' && (next == 'x' || next == 'o' || next == 'b')) {
			int radix = Map.of('x', 16, 'o', 8, 'b', 2).get(next);
			// identifierEnd takes a type suffix as well, so "0xFFu8" is one token.
			addToken(ETokenType.INTEGER_LITERAL, identifierEnd(skipDigits(i + 2, radix)));
			return;
		}
		boolean floatingPoint = false;
		i = skipDigits(i, 10);
		// A tuple index such as "t.0.1" must give "0", ".", "1" rather than the float "0.1".
		if (lastTokenType() != ETokenType.DOT) {
			// "1..2" stays a range and "1.max(2)" a method call; "1." with nothing after it is a
			// float.
			if (charAt(i) == '.' && charAt(i + 1) != '.' && !isIdentifierStart(charAt(i + 1))) {
				floatingPoint = true;
				i = skipDigits(i + 1, 10);
			}
			char exponentSign = charAt(i + 1);
			if (Character.toLowerCase(charAt(i)) == 'e' && (isDigit(exponentSign)
					|| ((exponentSign == '+' || exponentSign == '-') && isDigit(charAt(i + 2))))) {
				floatingPoint = true;
				// i + 2 is past either the sign or the first digit, both already checked, so
				// skipDigits continues correctly in both cases.
				i = skipDigits(i + 2, 10);
			}
		}
		// A suffix such as "1f32" makes the literal floating point; prefixed literals never get
		// here.
		if (charAt(i) == 'f') {
			floatingPoint = true;
		}
		addToken(floatingPoint ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, identifierEnd(i));
	}
}
