package eu.galriro.check.framework.scanner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scanner for Xtend source code. Whitespace (line breaks included) is skipped; comments are kept as tokens ("//" as
 * {@link ETokenType#END_OF_LINE_COMMENT}, "/*" as {@link ETokenType#TRADITIONAL_COMMENT}, "/**" as
 * {@link ETokenType#DOCUMENTATION_COMMENT}). Strings in single or double quotes (which may span lines) are string
 * literals, template expressions ("'''…'''") are {@link ETokenType#TEMPLATE_LITERAL}s. The "#[" and "#{" of list
 * and set literals are {@link ETokenType#LBRACK} and {@link ETokenType#LBRACE}. "=>" is {@link ETokenType#EQGT},
 * ranges ("..", "..<") and "..." are {@link ETokenType#ELLIPSIS}, "?." is {@link ETokenType#SAFECALL_OPERATOR}, "?:"
 * {@link ETokenType#ELVIS} and "**" {@link ETokenType#POWER}. Contextual words (e.g. dispatch, create, typeof) stay
 * identifiers, and so does every word after a dot. Number literals keep their type suffix ("L", "bi", "bd", …). A
 * closing angle bracket is always a single {@link ETokenType#GT}.
 */
class XtendScanner extends ScannerBase {

	/** The reserved words and the words of literals. */
	private static final Map<String, ETokenType> WORDS = new HashMap<>();

	static {
		addKeywords(WORDS, List.of(ETokenType.ABSTRACT, ETokenType.AS, ETokenType.BOOLEAN, ETokenType.BYTE,
				ETokenType.CASE, ETokenType.CATCH, ETokenType.CHAR, ETokenType.CLASS, ETokenType.DEF,
				ETokenType.DEFAULT, ETokenType.DO, ETokenType.DOUBLE, ETokenType.ELSE, ETokenType.ENUM,
				ETokenType.EXTENDS, ETokenType.EXTENSION, ETokenType.FINAL, ETokenType.FINALLY, ETokenType.FLOAT,
				ETokenType.FOR, ETokenType.IF, ETokenType.IMPLEMENTS, ETokenType.IMPORT, ETokenType.INSTANCEOF,
				ETokenType.INT, ETokenType.INTERFACE, ETokenType.LONG, ETokenType.NATIVE, ETokenType.NEW,
				ETokenType.OVERRIDE, ETokenType.PACKAGE, ETokenType.PRIVATE, ETokenType.PROTECTED, ETokenType.PUBLIC,
				ETokenType.RETURN, ETokenType.SHORT, ETokenType.STATIC, ETokenType.STRICTFP, ETokenType.SUPER,
				ETokenType.SWITCH, ETokenType.SYNCHRONIZED, ETokenType.THIS, ETokenType.THROW, ETokenType.THROWS,
				ETokenType.TRANSIENT, ETokenType.TRY, ETokenType.VAL, ETokenType.VAR, ETokenType.VOID,
				ETokenType.VOLATILE, ETokenType.WHILE));
		// Literal words map to literal types, not keyword types.
		WORDS.put("true", ETokenType.BOOLEAN_LITERAL);
		WORDS.put("false", ETokenType.BOOLEAN_LITERAL);
		WORDS.put("null", ETokenType.NULL_LITERAL);
	}

	/** Operators and separators; longer ones come first so that the longest match wins. */
	private static final List<Map.Entry<String, ETokenType>> OPERATORS = List.of(Map.entry("===", ETokenType.EQEQEQ),
			Map.entry("!==", ETokenType.NOTEQEQ), Map.entry("...", ETokenType.ELLIPSIS),
			Map.entry("..<", ETokenType.ELLIPSIS), Map.entry("..", ETokenType.ELLIPSIS),
			Map.entry("#[", ETokenType.LBRACK), Map.entry("#{", ETokenType.LBRACE), Map.entry("=>", ETokenType.EQGT),
			Map.entry("->", ETokenType.ARROW), Map.entry("?.", ETokenType.SAFECALL_OPERATOR),
			Map.entry("?:", ETokenType.ELVIS), Map.entry("**", ETokenType.POWER),
			Map.entry("::", ETokenType.DOUBLE_COLON), Map.entry("++", ETokenType.PLUSPLUS),
			Map.entry("--", ETokenType.MINUSMINUS), Map.entry("&&", ETokenType.ANDAND),
			Map.entry("||", ETokenType.OROR),
			Map.entry("==", ETokenType.EQEQ), Map.entry("!=", ETokenType.NOTEQ), Map.entry("<=", ETokenType.LE),
			Map.entry(">=", ETokenType.GE), Map.entry("+=", ETokenType.PLUSEQ), Map.entry("-=", ETokenType.MINUSEQ),
			Map.entry("*=", ETokenType.MULTEQ), Map.entry("/=", ETokenType.DIVEQ), Map.entry("%=", ETokenType.MODEQ),
			Map.entry("(", ETokenType.LPAREN), Map.entry(")", ETokenType.RPAREN), Map.entry("{", ETokenType.LBRACE),
			Map.entry("}", ETokenType.RBRACE), Map.entry("[", ETokenType.LBRACK), Map.entry("]", ETokenType.RBRACK),
			Map.entry(";", ETokenType.SEMICOLON), Map.entry(",", ETokenType.COMMA), Map.entry(".", ETokenType.DOT),
			Map.entry("@", ETokenType.AT_OPERATOR), Map.entry("=", ETokenType.EQ), Map.entry(">", ETokenType.GT),
			Map.entry("<", ETokenType.LT), Map.entry("!", ETokenType.NOT), Map.entry("?", ETokenType.QUESTION),
			Map.entry(":", ETokenType.COLON), Map.entry("+", ETokenType.PLUS), Map.entry("-", ETokenType.MINUS),
			Map.entry("*", ETokenType.MULT), Map.entry("/", ETokenType.DIV), Map.entry("&", ETokenType.AND),
			Map.entry("|", ETokenType.OR), Map.entry("%", ETokenType.MOD));

	/** The suffixes of floating point literals. */
	private static final Set<String> FLOATING_POINT_SUFFIXES = Set.of("f", "d", "bd");

	/** Constructor. */
	XtendScanner(String text, String originId) {
		super(text, ELanguage.XTEND, originId);
	}

	@Override
	protected void scanNext() {
		char c = text.charAt(position);
		// Whitespace and a byte order mark are skipped one character per call and produce no
		// token.
		if (Character.isWhitespace(c) || c == '\uFEFF') {
			skipTo(position + 1);
		} else if (lookingAt("//")) {
			addToken(ETokenType.END_OF_LINE_COMMENT, endOfLine(position));
		} else if (lookingAt("/*")) {
			scanBlockComment(blockCommentEnd(position));
		} else if (lookingAt("'''")) {
			// Checked before the single-quote case, because otherwise "'''" would scan as the
			// empty string "''" followed by a new string opened by the third quote.
			scanDelimited("'''", "'''", ETokenType.TEMPLATE_LITERAL, ETokenType.UNTERMINATED_TEMPLATE_LITERAL);
		} else if (c == '"' || c == '\'') {
			String quote = String.valueOf(c);
			scanDelimited(quote, quote, ETokenType.STRING_LITERAL, ETokenType.UNTERMINATED_STRING_LITERAL);
		} else if (isDigit(c)) {
			// The set decides which suffixes ("f", "d", "bd") make the literal floating point.
			// Other suffixes such as "L" or "bi" stay part of the literal as well.
			scanNumberWithSuffix(FLOATING_POINT_SUFFIXES);
		} else if (Character.isJavaIdentifierStart(text.codePointAt(position))) {
			int end = javaIdentifierEnd(position);
			ETokenType type = WORDS.getOrDefault(text.substring(position, end), ETokenType.IDENTIFIER);
			// After "." or "?." every word is a member name, so in "x.class" or "y?.true" the word
			// becomes an IDENTIFIER even if it is reserved or a literal word.
			if (lastTokenType() == ETokenType.DOT || lastTokenType() == ETokenType.SAFECALL_OPERATOR) {
				type = ETokenType.IDENTIFIER;
			}
			addToken(type, end);
		} else {
			// The order of the list decides the match, so "===" is found before "==" and "..<"
			// before "..". There is no ">>" entry, so nested type arguments close with one GT
			// each.
			scanOperator(OPERATORS);
		}
	}
}
