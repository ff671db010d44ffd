package eu.galriro.check.framework.scanner;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scanner for Groovy source code. Whitespace (line breaks included) is skipped; comments are kept as tokens ("//"
 * and a "#!" line at the start of the file as {@link ETokenType#END_OF_LINE_COMMENT}, "/*" as
 * {@link ETokenType#TRADITIONAL_COMMENT}, "/**" as {@link ETokenType#DOCUMENTATION_COMMENT}). Strings in single or
 * double quotes, their triple-quoted (multi-line) forms, dollar-slashy strings ("$/…/$") and slashy strings ("/…/"
 * where an operand is expected, closed on the same line) are string literals, interpolated ones included (the
 * placeholders of double-quoted strings may hold quotes). Ranges
 * ("..", "..<") and "..." are {@link ETokenType#ELLIPSIS}, "?." is {@link ETokenType#SAFECALL_OPERATOR}, "?:"
 * {@link ETokenType#ELVIS} and "**" {@link ETokenType#POWER}. Contextual keywords (e.g. trait, record, yield) stay
 * identifiers, and so does every word after a dot. Number literals keep their type suffix ("G", "L", "d", …). As in
 * the Java scanner, a closing angle bracket is always a single {@link ETokenType#GT}.
 */
class GroovyScanner extends ScannerBase {

	/** The reserved words and the words of literals. */
	private static final Map<String, ETokenType> WORDS = new HashMap<>();

	static {
		// Contextual words such as trait, record and yield are left out on purpose, so they scan
		// as identifiers.
		addKeywords(WORDS, List.of(ETokenType.ABSTRACT, ETokenType.AS, ETokenType.ASSERT, ETokenType.BOOLEAN,
				ETokenType.BREAK, ETokenType.BYTE, ETokenType.CASE, ETokenType.CATCH, ETokenType.CHAR, ETokenType.CLASS,
				ETokenType.CONST, ETokenType.CONTINUE, ETokenType.DEF, ETokenType.DEFAULT, ETokenType.DO,
				ETokenType.DOUBLE, ETokenType.ELSE, ETokenType.ENUM, ETokenType.EXTENDS, ETokenType.FINAL,
				ETokenType.FINALLY, ETokenType.FLOAT, ETokenType.FOR, ETokenType.GOTO, ETokenType.IF,
				ETokenType.IMPLEMENTS, ETokenType.IMPORT, ETokenType.IN, ETokenType.INSTANCEOF, ETokenType.INT,
				ETokenType.INTERFACE, ETokenType.LONG, ETokenType.NATIVE, ETokenType.NEW, ETokenType.PACKAGE,
				ETokenType.PRIVATE, ETokenType.PROTECTED, ETokenType.PUBLIC, ETokenType.RETURN, ETokenType.SHORT,
				ETokenType.STATIC, ETokenType.STRICTFP, ETokenType.SUPER, ETokenType.SWITCH, ETokenType.SYNCHRONIZED,
				ETokenType.THIS, ETokenType.THROW, ETokenType.THROWS, ETokenType.TRANSIENT, ETokenType.TRY,
				ETokenType.VAR, ETokenType.VOID, ETokenType.VOLATILE, ETokenType.WHILE));
		// These are literals, not keywords, so they get their own literal types.
		WORDS.put("true", ETokenType.BOOLEAN_LITERAL);
		WORDS.put("false", ETokenType.BOOLEAN_LITERAL);
		WORDS.put("null", ETokenType.NULL_LITERAL);
	}

	/** Operators and separators; longer ones come first so that the longest match wins. */
	private static final List<Map.Entry<String, ETokenType>> OPERATORS = List.of(
			Map.entry(">>>=", ETokenType.URSHIFTEQ), Map.entry("===", ETokenType.EQEQEQ),
			Map.entry("!==", ETokenType.NOTEQEQ), Map.entry("<<=", ETokenType.LSHIFTEQ),
			Map.entry(">>=", ETokenType.RSHIFTEQ), Map.entry("**=", ETokenType.POWEREQ),
			Map.entry("...", ETokenType.ELLIPSIS), Map.entry("..<", ETokenType.ELLIPSIS),
			Map.entry("..", ETokenType.ELLIPSIS), Map.entry("?.", ETokenType.SAFECALL_OPERATOR),
			Map.entry("?:", ETokenType.ELVIS), Map.entry("**", ETokenType.POWER), Map.entry("->", ETokenType.ARROW),
			Map.entry("::", ETokenType.DOUBLE_COLON), Map.entry("++", ETokenType.PLUSPLUS),
			Map.entry("--", ETokenType.MINUSMINUS), Map.entry("&&", ETokenType.ANDAND),
			Map.entry("||", ETokenType.OROR),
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

	/** The delimiters after which an operand (and so a slashy string) is expected. */
	private static final Set<ETokenType> OPERAND_EXPECTED_AFTER = EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE, ETokenType.COMMA, ETokenType.COLON, ETokenType.SEMICOLON);

	/** The suffixes of floating point literals. */
	private static final Set<String> FLOATING_POINT_SUFFIXES = Set.of("f", "d");

	/** Constructor. */
	GroovyScanner(String text, String originId) {
		super(text, ELanguage.GROOVY, originId);
	}

	@Override
	protected void scanNext() {
		char c = text.charAt(position);
		// U+FEFF (a byte order mark) is not whitespace to Character.isWhitespace, so it is skipped
		// explicitly.
		if (Character.isWhitespace(c) || c == '\uFEFF') {
			skipTo(position + 1);
		} else if (lookingAt("//") || (position == 0 && lookingAt("#!"))) {
			addToken(ETokenType.END_OF_LINE_COMMENT, endOfLine(position));
		} else if (lookingAt("/*")) {
			scanBlockComment(blockCommentEnd(position));
		} else if (lookingAt("\"\"\"")) {
			scanGString("\"\"\"");
		} else if (lookingAt("'''")) {
			scanDelimited("'''", "'''", ETokenType.STRING_LITERAL, ETokenType.UNTERMINATED_STRING_LITERAL);
		} else if (c == '"') {
			scanGString("\"");
		} else if (c == '\'') {
			scanQuotedWithEscapes(c, ETokenType.STRING_LITERAL, ETokenType.UNTERMINATED_STRING_LITERAL);
		} else if (lookingAt("$/")) {
			scanDelimited("$/", "/$", ETokenType.STRING_LITERAL, ETokenType.UNTERMINATED_STRING_LITERAL);
		} else if (c == '/' && isSlashyStringStart()) {
			scanQuotedWithEscapes('/', ETokenType.STRING_LITERAL, ETokenType.UNTERMINATED_STRING_LITERAL);
		} else if (isDigit(c)) {
			scanNumberWithSuffix(FLOATING_POINT_SUFFIXES);
		} else if (Character.isJavaIdentifierStart(text.codePointAt(position))) {
			scanWord();
		} else {
			scanOperator(OPERATORS);
		}
	}

	/**
	 * Returns whether the slash at the position starts a slashy string: an operand is expected (at the start, after
	 * an operator, an opening bracket, a separator or a keyword other than this and super) and the string is closed
	 * on the same line.
	 */
	private boolean isSlashyStringStart() {
		ETokenType last = lastTokenType();
		// After "this" or "super" an operand has just ended, so in "this / 2" the slash divides.
		boolean operandExpected = last == null || last.isOperator() || OPERAND_EXPECTED_AFTER.contains(last)
				|| (last.isKeyword() && last != ETokenType.THIS && last != ETokenType.SUPER);
		// "/=" is an assignment operator, and a slash followed by blank space is taken as
		// division, as in "a / b".
		if (!operandExpected || lookingAt("/=") || Character.isWhitespace(charAt(position + 1))) {
			return false;
		}
		int i = position + 1;
		while (i < text.length() && !isLineBreak(text.charAt(i))) {
			if (text.charAt(i) == '/') {
				return true;
			}
			// A backslash skips the next character, so "\/" does not close the string; the loop
			// condition stops an overshoot past the end.
			i += text.charAt(i) == '\\' ? 2 : 1;
		}
		return false;
	}

	/**
	 * Scans a double-quoted string with the given delimiter, whose "${…}" placeholders may hold braces and quoted
	 * strings. An unterminated single-line string ends before the line break, a triple-quoted one at the end of the
	 * text.
	 */
	private void scanGString(String delimiter) {
		// Only "\"" and "\"\"\"" are passed, so length 3 means triple-quoted.
		boolean multiLine = delimiter.length() == 3;
		int depth = 0;
		int i = position + delimiter.length();
		while (i < text.length() && (multiLine || !isLineBreak(text.charAt(i)))) {
			char c = text.charAt(i);
			// The delimiter closes the string only outside placeholders; inside "${…}" a quote
			// starts a nested string.
			if (depth == 0 && text.startsWith(delimiter, i)) {
				addToken(ETokenType.STRING_LITERAL, i + delimiter.length());
				return;
			}
			if (c == '\\') {
				// The escaped character is skipped even if it is a quote or "$", so "\${" opens no
				// placeholder.
				i += 2;
			} else if (text.startsWith("${", i)) {
				depth++;
				i += 2;
			} else if (depth > 0 && (c == '"' || c == '\'')) {
				i++;
				while (i < text.length() && text.charAt(i) != c && !isLineBreak(text.charAt(i))) {
					i += text.charAt(i) == '\\' ? 2 : 1;
				}
				i++;
			} else {
				// Braces count only inside a placeholder: "{a}" in plain string text changes
				// nothing, while "${ {x} }" needs both closing braces before the string can end.
				depth += depth > 0 && c == '{' ? 1 : 0;
				depth -= depth > 0 && c == '}' ? 1 : 0;
				i++;
			}
		}
		// An escape as the last character moves i one past the end, hence the clamp.
		addToken(ETokenType.UNTERMINATED_STRING_LITERAL, Math.min(i, text.length()));
	}

	/** Scans an identifier, keyword, or boolean or null literal; a word after a dot is an identifier. */
	private void scanWord() {
		int end = javaIdentifierEnd(position);
		ETokenType type = WORDS.getOrDefault(text.substring(position, end), ETokenType.IDENTIFIER);
		// After "." or "?." every word is a member name, so "obj.class" or "x?.in" gives
		// IDENTIFIER, not a keyword.
		if (lastTokenType() == ETokenType.DOT || lastTokenType() == ETokenType.SAFECALL_OPERATOR) {
			type = ETokenType.IDENTIFIER;
		}
		addToken(type, end);
	}
}
