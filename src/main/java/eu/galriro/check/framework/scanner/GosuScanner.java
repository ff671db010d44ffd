package eu.galriro.check.framework.scanner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scanner for Gosu source code. Whitespace (line breaks included) is skipped; comments are kept as tokens ("//" as
 * {@link ETokenType#END_OF_LINE_COMMENT}, "/*" as {@link ETokenType#TRADITIONAL_COMMENT}, "/**" as
 * {@link ETokenType#DOCUMENTATION_COMMENT}). Strings in double or single quotes are string literals. "and", "or" and
 * "not" are {@link ETokenType#ANDAND}, {@link ETokenType#OROR} and {@link ETokenType#NOT}; the backslash that starts a
 * block is {@link ETokenType#LAMBDA}; "?." is {@link ETokenType#SAFECALL_OPERATOR} and "?:" {@link ETokenType#ELVIS}.
 * Keywords without an own token type (e.g. "function", "property", "uses", "construct") stay identifiers, and so does
 * every word after a dot. A closing angle bracket is always a single {@link ETokenType#GT}.
 */
class GosuScanner extends ScannerBase {

	/** The keywords with an own token type, and the words of literals and logical operators. */
	private static final Map<String, ETokenType> WORDS = new HashMap<>();

	static {
		// Only these keywords get their own type; other Gosu keywords stay identifiers.
		addKeywords(WORDS, List.of(ETokenType.ABSTRACT, ETokenType.AS, ETokenType.BOOLEAN, ETokenType.BREAK,
				ETokenType.BYTE, ETokenType.CASE, ETokenType.CATCH, ETokenType.CHAR, ETokenType.CLASS,
				ETokenType.CONTINUE, ETokenType.DEFAULT, ETokenType.DO, ETokenType.DOUBLE, ETokenType.ELSE,
				ETokenType.ENUM, ETokenType.EXTENDS, ETokenType.FINAL, ETokenType.FINALLY, ETokenType.FLOAT,
				ETokenType.FOR, ETokenType.IF, ETokenType.IMPLEMENTS, ETokenType.IN, ETokenType.INT,
				ETokenType.INTERFACE, ETokenType.INTERNAL, ETokenType.LONG, ETokenType.NEW, ETokenType.OVERRIDE,
				ETokenType.PACKAGE, ETokenType.PRIVATE, ETokenType.PROTECTED, ETokenType.PUBLIC, ETokenType.RETURN,
				ETokenType.SET, ETokenType.SHORT, ETokenType.STATIC, ETokenType.SUPER, ETokenType.SWITCH,
				ETokenType.THIS, ETokenType.THROW, ETokenType.TRANSIENT, ETokenType.TRY, ETokenType.USING,
				ETokenType.VAR, ETokenType.VOID, ETokenType.WHERE, ETokenType.WHILE));
		// The word operators get the types of their symbols, so "a and b" and "a && b" yield the
		// same token types.
		WORDS.put("and", ETokenType.ANDAND);
		WORDS.put("or", ETokenType.OROR);
		WORDS.put("not", ETokenType.NOT);
		WORDS.put("true", ETokenType.BOOLEAN_LITERAL);
		WORDS.put("false", ETokenType.BOOLEAN_LITERAL);
		WORDS.put("null", ETokenType.NULL_LITERAL);
	}

	/** Operators and separators; longer ones come first so that the longest match wins. */
	private static final List<Map.Entry<String, ETokenType>> OPERATORS = List.of(Map.entry("===", ETokenType.EQEQEQ),
			Map.entry("!==", ETokenType.NOTEQEQ), Map.entry("<<=", ETokenType.LSHIFTEQ),
			Map.entry(">>=", ETokenType.RSHIFTEQ), Map.entry("->", ETokenType.ARROW),
			Map.entry("?.", ETokenType.SAFECALL_OPERATOR), Map.entry("?:", ETokenType.ELVIS),
			Map.entry("++", ETokenType.PLUSPLUS), Map.entry("--", ETokenType.MINUSMINUS),
			Map.entry("&&", ETokenType.ANDAND), Map.entry("||", ETokenType.OROR), Map.entry("==", ETokenType.EQEQ),
			Map.entry("!=", ETokenType.NOTEQ), Map.entry("<=", ETokenType.LE), Map.entry(">=", ETokenType.GE),
			Map.entry("+=", ETokenType.PLUSEQ), Map.entry("-=", ETokenType.MINUSEQ), Map.entry("*=", ETokenType.MULTEQ),
			Map.entry("/=", ETokenType.DIVEQ), Map.entry("&=", ETokenType.ANDEQ), Map.entry("|=", ETokenType.OREQ),
			Map.entry("^=", ETokenType.XOREQ), Map.entry("%=", ETokenType.MODEQ), Map.entry("<<", ETokenType.LSHIFT),
			Map.entry("(", ETokenType.LPAREN), Map.entry(")", ETokenType.RPAREN), Map.entry("{", ETokenType.LBRACE),
			Map.entry("}", ETokenType.RBRACE), Map.entry("[", ETokenType.LBRACK), Map.entry("]", ETokenType.RBRACK),
			Map.entry(";", ETokenType.SEMICOLON), Map.entry(",", ETokenType.COMMA), Map.entry(".", ETokenType.DOT),
			Map.entry("@", ETokenType.AT_OPERATOR), Map.entry("=", ETokenType.EQ), Map.entry(">", ETokenType.GT),
			Map.entry("<", ETokenType.LT), Map.entry("!", ETokenType.NOT), Map.entry("~", ETokenType.COMP),
			Map.entry("?", ETokenType.QUESTION), Map.entry(":", ETokenType.COLON), Map.entry("+", ETokenType.PLUS),
			Map.entry("-", ETokenType.MINUS), Map.entry("*", ETokenType.MULT), Map.entry("/", ETokenType.DIV),
			Map.entry("&", ETokenType.AND), Map.entry("|", ETokenType.OR), Map.entry("^", ETokenType.XOR),
			Map.entry("%", ETokenType.MOD), Map.entry("\\", ETokenType.LAMBDA));

	/** Constructor. */
	GosuScanner(String text, String originId) {
		super(text, ELanguage.GOSU, originId);
	}

	@Override
	protected void scanNext() {
		char c = text.charAt(position);
		// The byte order mark is not Java whitespace, so it is skipped here explicitly.
		if (Character.isWhitespace(c) || c == '\uFEFF') {
			skipTo(position + 1);
		} else if (lookingAt("//")) {
			addToken(ETokenType.END_OF_LINE_COMMENT, endOfLine(position));
		} else if (lookingAt("/*")) {
			scanBlockComment(blockCommentEnd(position));
		} else if (c == '"' || c == '\'') {
			// Both quote kinds give string literals, so no character literals appear in Gosu.
			scanQuotedWithEscapes(c, ETokenType.STRING_LITERAL, ETokenType.UNTERMINATED_STRING_LITERAL);
		} else if (isDigit(c) || (c == '.' && isDigit(charAt(position + 1)))) {
			scanNumber();
		} else if (Character.isJavaIdentifierStart(c)) {
			scanWord();
		} else {
			// Everything else, including the backslash of a block, goes through the operator list,
			// which tries longer entries first.
			scanOperator(OPERATORS);
		}
	}

	/** Scans a decimal, hexadecimal or binary number with fraction, exponent and type suffix. */
	private void scanNumber() {
		int i = position;
		// The prefix check is lower-cased so that "0X1F" and "0B101" match too.
		char next = Character.toLowerCase(charAt(i + 1));
		if (text.charAt(i) == '0' && (next == 'x' || next == 'b')) {
			i = skipDigits(i + 2, next == 'x' ? 16 : 2);
			// Hex and binary numbers take only an "l" or "s" suffix, as in "0xFFl", and are always
			// integers.
			if (Character.toLowerCase(charAt(i)) == 'l' || Character.toLowerCase(charAt(i)) == 's') {
				i++;
			}
			addToken(ETokenType.INTEGER_LITERAL, i);
			return;
		}
		boolean floatingPoint = false;
		i = skipDigits(i, 10);
		// A fraction needs a digit after the dot, so in the range "1..5" the first number ends at
		// "1".
		if (charAt(i) == '.' && isDigit(charAt(i + 1))) {
			floatingPoint = true;
			i = skipDigits(i + 1, 10);
		}
		// An exponent needs a digit, optionally after a sign. "1e5" and "1E-5" are floating point,
		// but "1e" ends before the "e".
		if (Character.toLowerCase(charAt(i)) == 'e' && (isDigit(charAt(i + 1))
				|| ((charAt(i + 1) == '+' || charAt(i + 1) == '-') && isDigit(charAt(i + 2))))) {
			floatingPoint = true;
			// Adding 2 skips the "e" and either the sign or the first digit, which is also a
			// digit. For "1e+5", the scan resumes at "5".
			i = skipDigits(i + 2, 10);
		}
		char suffix = Character.toLowerCase(charAt(i));
		char secondSuffix = Character.toLowerCase(charAt(i + 1));
		// The two-letter suffixes are checked first so that the "b" of "bi" or "bd" is not taken
		// alone. "bd" makes the number floating point, while "bi" keeps the earlier result, so
		// "1.5bi" stays floating point.
		if (suffix == 'b' && (secondSuffix == 'i' || secondSuffix == 'd')
				&& !Character.isJavaIdentifierPart(charAt(i + 2))) {
			floatingPoint |= secondSuffix == 'd';
			i += 2;
		} else if ("fd".indexOf(suffix) >= 0 && !Character.isJavaIdentifierPart(charAt(i + 1))) {
			floatingPoint = true;
			i++;
		} else if ("lsb".indexOf(suffix) >= 0 && !floatingPoint && !Character.isJavaIdentifierPart(charAt(i + 1))) {
			i++;
		}
		addToken(floatingPoint ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, i);
	}

	/** Scans an identifier, keyword, or boolean or null literal. */
	private void scanWord() {
		int i = position;
		while (i < text.length() && Character.isJavaIdentifierPart(text.charAt(i))) {
			i++;
		}
		// The lookup is case-sensitive, so "And" or "NULL" stay identifiers.
		ETokenType type = WORDS.getOrDefault(text.substring(position, i), ETokenType.IDENTIFIER);
		// After "." or "?." every word is a member name, so in "x.new" or "a?.length" the word
		// stays an identifier.
		if (lastTokenType() == ETokenType.DOT || lastTokenType() == ETokenType.SAFECALL_OPERATOR) {
			type = ETokenType.IDENTIFIER;
		}
		addToken(type, i);
	}
}
