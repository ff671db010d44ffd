package eu.galriro.check.framework.scanner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scanner for Java source code. Whitespace is skipped; comments are kept as tokens ("//" as
 * {@link ETokenType#END_OF_LINE_COMMENT}, "///" as {@link ETokenType#DOCUMENTATION_COMMENT_MARKDOWN}, "/*" as
 * {@link ETokenType#TRADITIONAL_COMMENT}, "/**" as {@link ETokenType#DOCUMENTATION_COMMENT}). Text blocks are
 * string literals. "var" is scanned as {@link ETokenType#VAR}; the other contextual keywords (record, yield, sealed,
 * permits, when, module words) stay identifiers. "class" after a dot is a {@link ETokenType#CLASS_LITERAL}. A
 * closing angle bracket is always a single {@link ETokenType#GT}, so that nested generics close properly; shifts to
 * the right therefore appear as two or three GT tokens.
 */
class JavaScanner extends ScannerBase {

	/** The reserved words, the words of literals, and "var". */
	private static final Map<String, ETokenType> WORDS = new HashMap<>();

	static {
		// "var" is listed, so it scans as VAR; the other contextual keywords stay identifiers.
		addKeywords(WORDS, List.of(ETokenType.ABSTRACT, ETokenType.ASSERT, ETokenType.BOOLEAN, ETokenType.BREAK,
				ETokenType.BYTE, ETokenType.CASE, ETokenType.CATCH, ETokenType.CHAR, ETokenType.CLASS, ETokenType.CONST,
				ETokenType.CONTINUE, ETokenType.DEFAULT, ETokenType.DO, ETokenType.DOUBLE, ETokenType.ELSE,
				ETokenType.ENUM, ETokenType.EXTENDS, ETokenType.FINAL, ETokenType.FINALLY, ETokenType.FLOAT,
				ETokenType.FOR, ETokenType.GOTO, ETokenType.IF, ETokenType.IMPLEMENTS, ETokenType.IMPORT,
				ETokenType.INSTANCEOF, ETokenType.INT, ETokenType.INTERFACE, ETokenType.LONG, ETokenType.NATIVE,
				ETokenType.NEW, ETokenType.PACKAGE, ETokenType.PRIVATE, ETokenType.PROTECTED, ETokenType.PUBLIC,
				ETokenType.RETURN, ETokenType.SHORT, ETokenType.STATIC, ETokenType.STRICTFP, ETokenType.SUPER,
				ETokenType.SWITCH, ETokenType.SYNCHRONIZED, ETokenType.THIS, ETokenType.THROW, ETokenType.THROWS,
				ETokenType.TRANSIENT, ETokenType.TRY, ETokenType.VAR, ETokenType.VOID, ETokenType.VOLATILE,
				ETokenType.WHILE));
		WORDS.put("true", ETokenType.BOOLEAN_LITERAL);
		WORDS.put("false", ETokenType.BOOLEAN_LITERAL);
		WORDS.put("null", ETokenType.NULL_LITERAL);
	}

	/** Operators and separators; longer ones come first so that the longest match wins. */
	private static final List<Map.Entry<String, ETokenType>> OPERATORS = List.of(Map.entry(">>>=", ETokenType.URSHIFTEQ),
			Map.entry("<<=", ETokenType.LSHIFTEQ), Map.entry(">>=", ETokenType.RSHIFTEQ),
			Map.entry("...", ETokenType.ELLIPSIS), Map.entry("->", ETokenType.ARROW),
			Map.entry("::", ETokenType.DOUBLE_COLON), Map.entry("++", ETokenType.PLUSPLUS),
			Map.entry("--", ETokenType.MINUSMINUS), Map.entry("&&", ETokenType.ANDAND), Map.entry("||", ETokenType.OROR),
			Map.entry("==", ETokenType.EQEQ), Map.entry("!=", ETokenType.NOTEQ), Map.entry("<=", ETokenType.LE),
			Map.entry(">=", ETokenType.GE), Map.entry("+=", ETokenType.PLUSEQ), Map.entry("-=", ETokenType.MINUSEQ),
			Map.entry("*=", ETokenType.MULTEQ), Map.entry("/=", ETokenType.DIVEQ), Map.entry("&=", ETokenType.ANDEQ),
			Map.entry("|=", ETokenType.OREQ), Map.entry("^=", ETokenType.XOREQ), Map.entry("%=", ETokenType.MODEQ),
			Map.entry("<<", ETokenType.LSHIFT), Map.entry("(", ETokenType.LPAREN), Map.entry(")", ETokenType.RPAREN),
			Map.entry("{", ETokenType.LBRACE), Map.entry("}", ETokenType.RBRACE), Map.entry("[", ETokenType.LBRACK),
			Map.entry("]", ETokenType.RBRACK), Map.entry(";", ETokenType.SEMICOLON), Map.entry(",", ETokenType.COMMA),
			Map.entry(".", ETokenType.DOT), Map.entry("@", ETokenType.AT_OPERATOR), Map.entry("=", ETokenType.EQ),
			Map.entry(">", ETokenType.GT), Map.entry("<", ETokenType.LT), Map.entry("!", ETokenType.NOT),
			Map.entry("~", ETokenType.COMP), Map.entry("?", ETokenType.QUESTION), Map.entry(":", ETokenType.COLON),
			Map.entry("+", ETokenType.PLUS), Map.entry("-", ETokenType.MINUS), Map.entry("*", ETokenType.MULT),
			Map.entry("/", ETokenType.DIV), Map.entry("&", ETokenType.AND), Map.entry("|", ETokenType.OR),
			Map.entry("^", ETokenType.XOR), Map.entry("%", ETokenType.MOD));

	/** Constructor. */
	JavaScanner(String text, String originId) {
		super(text, ELanguage.JAVA, originId);
	}

	@Override
	protected void scanNext() {
		char c = text.charAt(position);
		// U+FEFF is not whitespace to Character.isWhitespace, so it is skipped explicitly.
		if (Character.isWhitespace(c) || c == '\uFEFF') {
			skipTo(position + 1);
		} else if (lookingAt("//")) {
			ETokenType type = ETokenType.END_OF_LINE_COMMENT;
			// Any comment starting with three slashes, "////" included, becomes a markdown
			// documentation comment.
			if (lookingAt("///")) {
				type = ETokenType.DOCUMENTATION_COMMENT_MARKDOWN;
			}
			addToken(type, endOfLine(position));
		} else if (lookingAt("/*")) {
			scanBlockComment(blockCommentEnd(position));
		} else if (lookingAt("\"\"\"")) {
			scanTextBlock();
		} else if (c == '"') {
			scanQuotedWithEscapes('"', ETokenType.STRING_LITERAL, ETokenType.UNTERMINATED_STRING_LITERAL);
		} else if (c == '\'') {
			scanQuotedWithEscapes('\'', ETokenType.CHARACTER_LITERAL, ETokenType.UNTERMINATED_CHARACTER_LITERAL);
		} else if (isDigit(c) || (c == '.' && isDigit(charAt(position + 1)))) {
			scanNumber();
		} else if (Character.isJavaIdentifierStart(text.codePointAt(position))) {
			scanWord();
		} else {
			scanOperator(OPERATORS);
		}
	}

	/** Scans a text block up to the first unescaped closing delimiter; an unclosed one runs to the end of the text. */
	private void scanTextBlock() {
		// The body starts right after the opening quotes; the rest of the opening line is not
		// checked.
		int i = position + 3;
		while (i < text.length()) {
			if (text.charAt(i) == '\\') {
				// The escaped character is skipped, so "\"\"\"" inside the block does not close
				// it.
				i += 2;
			} else if (text.startsWith("\"\"\"", i)) {
				addToken(ETokenType.STRING_LITERAL, i + 3);
				return;
			} else {
				i++;
			}
		}
		addToken(ETokenType.UNTERMINATED_STRING_LITERAL, text.length());
	}

	/**
	 * Scans a number literal: decimal, octal, hexadecimal (also hexadecimal floating point) or binary, with
	 * underscores, fraction, exponent and type suffix.
	 */
	private void scanNumber() {
		int i = position;
		boolean floatingPoint = false;
		// Lower-casing makes "0X" and "0B" prefixes work as well.
		char next = Character.toLowerCase(charAt(i + 1));
		if (text.charAt(i) == '0' && next == 'x') {
			i = skipDigits(i + 2, 16);
			if (charAt(i) == '.') {
				floatingPoint = true;
				i = skipDigits(i + 1, 16);
			}
			// A binary exponent ('p') makes a hexadecimal literal floating point, e.g. "0x1.8p3".
			if (Character.toLowerCase(charAt(i)) == 'p') {
				floatingPoint = true;
				i = skipExponent(i + 1);
			}
		} else if (text.charAt(i) == '0' && next == 'b') {
			i = skipDigits(i + 2, 2);
		} else {
			i = skipDigits(i, 10);
			// "1..2" and "1.foo" keep the dot out of the number; "1.", "1.5", "1.e3" and "1.f"
			// take it.
			if (charAt(i) == '.' && isFractionStart(charAt(i + 1))) {
				floatingPoint = true;
				i = skipDigits(i + 1, 10);
			}
			if (Character.toLowerCase(charAt(i)) == 'e') {
				floatingPoint = true;
				i = skipExponent(i + 1);
			}
		}
		// 'l' is taken only on an integer, so in "1.5L" the L is left for the next token.
		char suffix = Character.toLowerCase(charAt(i));
		if (suffix == 'f' || suffix == 'd') {
			floatingPoint = true;
			i++;
		} else if (suffix == 'l' && !floatingPoint) {
			i++;
		}
		addToken(floatingPoint ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, i);
	}

	/** Returns whether the character after "digits." continues a floating point literal (not "..", not a member). */
	private static boolean isFractionStart(char c) {
		// Examples: '5' and ';' continue the literal, '.', 'x' and '_' do not, 'e' and 'F' do.
		return c != '.' && (!Character.isJavaIdentifierStart(c) || "eEfFdD".indexOf(c) >= 0);
	}

	/** Scans an identifier, keyword, or boolean, null or class literal. */
	private void scanWord() {
		int i = javaIdentifierEnd(position);
		ETokenType type = WORDS.getOrDefault(text.substring(position, i), ETokenType.IDENTIFIER);
		// Only a "class" right after a dot is a class literal, as in "String.class".
		if (type == ETokenType.CLASS && lastTokenType() == ETokenType.DOT) {
			type = ETokenType.CLASS_LITERAL;
		}
		addToken(type, i);
	}
}
