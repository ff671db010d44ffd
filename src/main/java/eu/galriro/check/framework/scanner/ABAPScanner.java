package eu.galriro.check.framework.scanner;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Scanner for ABAP. Whitespace and line breaks are skipped; statements end with a {@link ETokenType#DOT}. A '*' in
 * the first column starts a {@link ETokenType#TRADITIONAL_COMMENT}, '"' an {@link ETokenType#END_OF_LINE_COMMENT}
 * and '"!' an ABAP Doc {@link ETokenType#DOCUMENTATION_COMMENT}, each up to the end of the line. Literals are
 * '...' ({@link ETokenType#CHARACTER_LITERAL}), `...` ({@link ETokenType#STRING_LITERAL}), string templates |...|
 * ({@link ETokenType#TEMPLATE_LITERAL}, including their embedded expressions) and digit sequences
 * ({@link ETokenType#INTEGER_LITERAL}); quotes are escaped by doubling them. "##NAME" is a
 * {@link ETokenType#PRAGMA_DIRECTIVE}.
 * <p>
 * Words are matched case-insensitively. A word may contain '-' and '/' between its characters, so structure
 * components ("sy-uname"), dashed keywords ("authority-check") and namespaced names ("/ns/cl_x") are one token. A
 * word directly after "-", "~", "-&gt;" or "=&gt;", or escaped by '!', is always an identifier; other words that are
 * ABAP keywords with a token type of their own get that type (the operator words "and", "eq", "mod", ... the type of
 * their operator), all others (e.g. "data", "endif", "call") are identifiers. The inferred type '#' of constructor
 * expressions ("VALUE #( )") is an identifier as well. Field symbols are scanned as "&lt;", name and "&gt;".
 */
class ABAPScanner extends ScannerBase {

	/** The keywords and operator words, by their lower-case text. */
	private static final Map<String, ETokenType> WORDS = new HashMap<>();

	static {
		addKeywords(WORDS, List.of(ETokenType.ABSTRACT, ETokenType.ALIASES, ETokenType.AS, ETokenType.ASSERT,
				ETokenType.BETWEEN, ETokenType.CASE, ETokenType.CATCH, ETokenType.CHANGING, ETokenType.CLASS,
				ETokenType.CLEAR, ETokenType.COLLECT, ETokenType.CONTINUE, ETokenType.DEFAULT, ETokenType.DELETE,
				ETokenType.DO, ETokenType.ELSE, ETokenType.ELSEIF, ETokenType.EXPORTING, ETokenType.FINAL,
				ETokenType.FOR, ETokenType.FROM, ETokenType.IF, ETokenType.IMPLEMENTATION, ETokenType.IMPORTING,
				ETokenType.IN, ETokenType.INTERFACE, ETokenType.INTO, ETokenType.IS, ETokenType.LIKE,
				ETokenType.METHODS, ETokenType.NEW, ETokenType.OPTIONAL, ETokenType.PERFORM, ETokenType.PRIVATE,
				ETokenType.PROGRAM, ETokenType.PROTECTED, ETokenType.PUBLIC, ETokenType.RAISE, ETokenType.READ,
				ETokenType.RESULT, ETokenType.RETURN, ETokenType.RETURNING, ETokenType.SELECT, ETokenType.SWITCH, ETokenType.TABLE,
				ETokenType.THEN, ETokenType.TRANSACTION, ETokenType.TRY, ETokenType.TYPE, ETokenType.USING,
				ETokenType.VALUE, ETokenType.WHEN, ETokenType.WHERE, ETokenType.WHILE, ETokenType.WITH,
				ETokenType.AND, ETokenType.OR, ETokenType.NOT, ETokenType.EQUIV, ETokenType.EQ, ETokenType.LT,
				ETokenType.GT, ETokenType.LE, ETokenType.GE, ETokenType.MOD, ETokenType.DIV));
		// These words cannot be added by type name: their text contains a dash, or, for "ne",
		// differs from the NOTEQ type.
		WORDS.put("authority-check", ETokenType.AUTHORITY_CHECK);
		WORDS.put("class-methods", ETokenType.CLASS_METHODS);
		WORDS.put("ne", ETokenType.NOTEQ);
	}

	/** Operators and delimiters; longer ones come first so that the longest match wins. */
	private static final List<Map.Entry<String, ETokenType>> OPERATORS = List.of(Map.entry("=>", ETokenType.EQGT),
			Map.entry("->", ETokenType.ARROW), Map.entry("?=", ETokenType.ASSIGNMENT),
			Map.entry("<>", ETokenType.NOTEQ), Map.entry("<=", ETokenType.LE), Map.entry(">=", ETokenType.GE),
			Map.entry("**", ETokenType.POWER), Map.entry("+=", ETokenType.PLUSEQ), Map.entry("-=", ETokenType.MINUSEQ),
			Map.entry("*=", ETokenType.MULTEQ), Map.entry("/=", ETokenType.DIVEQ),
			Map.entry("&&", ETokenType.CONCATENATION), Map.entry("&", ETokenType.CONCATENATION),
			Map.entry("=", ETokenType.EQ), Map.entry("<", ETokenType.LT), Map.entry(">", ETokenType.GT),
			Map.entry("+", ETokenType.PLUS), Map.entry("-", ETokenType.MINUS), Map.entry("*", ETokenType.MULT),
			Map.entry("/", ETokenType.DIV), Map.entry("(", ETokenType.LPAREN), Map.entry(")", ETokenType.RPAREN),
			Map.entry("[", ETokenType.LBRACK), Map.entry("]", ETokenType.RBRACK), Map.entry("{", ETokenType.LBRACE),
			Map.entry("}", ETokenType.RBRACE), Map.entry(".", ETokenType.DOT), Map.entry(",", ETokenType.COMMA),
			Map.entry(":", ETokenType.COLON), Map.entry("~", ETokenType.TILDE), Map.entry("@", ETokenType.AT_OPERATOR),
			Map.entry("#", ETokenType.IDENTIFIER));

	/** Whether the last template scanned by {@link #endOfTemplate(int)} was closed. */
	private boolean templateClosed;

	/** Constructor. */
	ABAPScanner(String text, String originId) {
		super(text, ELanguage.ABAP, originId);
	}

	@Override
	protected void scanNext() {
		char c = text.charAt(position);
		// A byte order mark is skipped like whitespace.
		if (Character.isWhitespace(c) || c == '\uFEFF') {
			skipTo(position + 1);
		} else if (c == '*' && (position == 0 || isLineBreak(text.charAt(position - 1)))) {
			// A '*' starts a comment only in the first column; elsewhere it is scanned as an
			// operator.
			addToken(ETokenType.TRADITIONAL_COMMENT, endOfLine(position));
		} else if (c == '"') {
			// '"!' is checked here so that ABAP Doc is told apart from a plain '"' comment.
			addToken(lookingAt("\"!") ? ETokenType.DOCUMENTATION_COMMENT : ETokenType.END_OF_LINE_COMMENT,
					endOfLine(position));
		} else if (c == '\'') {
			scanQuoted(ETokenType.CHARACTER_LITERAL, ETokenType.UNTERMINATED_CHARACTER_LITERAL);
		} else if (c == '`') {
			scanQuoted(ETokenType.STRING_LITERAL, ETokenType.UNTERMINATED_STRING_LITERAL);
		} else if (c == '|') {
			// endOfTemplate sets templateClosed, so the field may only be read after this call.
			int end = endOfTemplate(position + 1);
			addToken(templateClosed ? ETokenType.TEMPLATE_LITERAL : ETokenType.UNTERMINATED_TEMPLATE_LITERAL, end);
		} else if (lookingAt("##") && isWordPart(charAt(position + 2))) {
			addToken(ETokenType.PRAGMA_DIRECTIVE, endOfWord(position + 2));
		} else if (c >= '0' && c <= '9') {
			// Only plain digits are scanned: "1.5" gives the tokens 1, "." and 5.
			int end = position;
			while (Character.isDigit(charAt(end))) {
				end++;
			}
			addToken(ETokenType.INTEGER_LITERAL, end);
		} else if (isWordStart(c) || isNamespaceStart()) {
			// Namespace names are checked before operators, so "/ns/cl_x" becomes one word and not
			// DIV tokens.
			scanWord();
		} else if (c == '!' && isWordStart(charAt(position + 1))) {
			// The token includes the '!', and the word is an identifier even if it is a keyword.
			addToken(ETokenType.IDENTIFIER, endOfWord(position + 1));
		} else {
			scanOperator(OPERATORS);
		}
	}

	/** Scans a literal quoted with the character at the position, in which that character is escaped by doubling. */
	private void scanQuoted(ETokenType type, ETokenType unterminatedType) {
		char quote = text.charAt(position);
		int i = position + 1;
		// A quoted literal never spans lines; an unclosed one ends before the line break.
		while (i < text.length() && !isLineBreak(text.charAt(i))) {
			if (text.charAt(i) == quote) {
				// A doubled quote is an escaped quote: in 'it''s' both quotes are skipped and
				// scanning goes on.
				if (charAt(i + 1) != quote) {
					addToken(type, i + 1);
					return;
				}
				i++;
			}
			i++;
		}
		addToken(unterminatedType, i);
	}

	/**
	 * Returns the offset after the '|' that closes the string template whose content starts at the given offset and
	 * sets {@link #templateClosed}; an unclosed template ends before a line break in its text or at the end.
	 * Backslashes escape the next character; embedded expressions in braces may span lines and contain templates.
	 */
	private int endOfTemplate(int offset) {
		int depth = 0;
		int i = offset;
		// Within braces, line breaks do not end the template, since embedded expressions may span
		// lines.
		while (i < text.length() && (depth > 0 || !isLineBreak(text.charAt(i)))) {
			char c = text.charAt(i);
			// Backslashes escape only in the template text, not in embedded expressions. The jump
			// of two may pass the text end, which the Math.min below absorbs.
			if (c == '\\' && depth == 0) {
				i += 2;
				continue;
			}
			if (c == '|') {
				if (depth == 0) {
					templateClosed = true;
					return i + 1;
				}
				// A template nested in an expression is scanned recursively; this call overwrites
				// templateClosed.
				i = endOfTemplate(i + 1);
				// If a nested template is unclosed, the outer one is reported unclosed as well.
				if (!templateClosed) {
					return i;
				}
				continue;
			}
			if (c == '{') {
				depth++;
			} else if (c == '}') {
				// Clamped at zero so that a stray '}' in the text does not make the depth
				// negative.
				depth = Math.max(0, depth - 1);
			}
			i++;
		}
		templateClosed = false;
		return Math.min(i, text.length());
	}

	/** Scans a keyword or identifier. */
	private void scanWord() {
		// Starts after the first character, which the caller has already checked to start a word.
		int end = endOfWord(position + 1);
		// Locale.ROOT keeps the keyword lookup independent of the default locale's case rules.
		ETokenType type = WORDS.getOrDefault(text.substring(position, end).toLowerCase(Locale.ROOT),
				ETokenType.IDENTIFIER);
		ETokenType previous = lastTokenType();
		// Words joined to a preceding "~", "->", "=>" or "-" are component names, e.g. "data" in
		// "<fs>-data". With whitespace between, a keyword keeps its type.
		if ((previous == ETokenType.TILDE || previous == ETokenType.ARROW || previous == ETokenType.EQGT
				|| previous == ETokenType.MINUS) && isDirectlyAfterLastToken()) {
			type = ETokenType.IDENTIFIER;
		}
		addToken(type, end);
	}

	/** Returns whether a namespace prefix ("/ns/") followed by a word starts at the position. */
	private boolean isNamespaceStart() {
		int i = position + 1;
		while (isWordPart(charAt(i))) {
			i++;
		}
		// Requires '/', at least one word character, '/' and a word start. "/ns/cl_x" matches;
		// "/ns/" or "/ x" does not.
		return text.charAt(position) == '/' && i > position + 1 && charAt(i) == '/' && isWordStart(charAt(i + 1));
	}

	/** Returns whether the last token ends directly at the position. */
	private boolean isDirectlyAfterLastToken() {
		// Only reached when a previous token of one of the checked types exists, so the token list
		// is not empty here.
		IToken last = tokens.getLast();
		// Equality means no whitespace or comment lies between the last token and this word.
		return last.getOffset() + last.getText().length() == position;
	}

	/**
	 * Returns the end of the word whose remaining characters start at the given offset. A '-' or '/' continues the
	 * word if a word character follows it.
	 */
	private int endOfWord(int offset) {
		int end = offset;
		while (end < text.length()) {
			char c = text.charAt(end);
			// A '-' or '/' belongs to the word only if a word start follows. "a-1" and "a - b" are
			// not joined.
			if (isWordPart(c) || ((c == '-' || c == '/') && isWordStart(charAt(end + 1)))) {
				end++;
			} else {
				break;
			}
		}
		return end;
	}

	/** Returns whether the character can start a word. */
	private static boolean isWordStart(char c) {
		// '%' may start a word as well as letters and '_'.
		return Character.isLetter(c) || c == '_' || c == '%';
	}

	/** Returns whether the character can continue a word. */
	private static boolean isWordPart(char c) {
		return isWordStart(c) || Character.isDigit(c);
	}
}
