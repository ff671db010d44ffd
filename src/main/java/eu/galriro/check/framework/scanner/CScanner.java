package eu.galriro.check.framework.scanner;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Scanner for the C family (C, OpenCL C, C++, C++/CLI, Objective-C and Objective-C++). Whitespace and line splices
 * (backslash before a line break) are skipped; comments are kept as tokens ("//" as
 * {@link ETokenType#END_OF_LINE_COMMENT}, "/*" as {@link ETokenType#TRADITIONAL_COMMENT}, the Doxygen forms "/**",
 * "/*!", "///" and "//!" as {@link ETokenType#DOCUMENTATION_COMMENT}).
 * <p>
 * A '#' followed by a name (or a line number) starts a preprocessor directive, which is one token up to the end of
 * its logical line: {@link ETokenType#PRAGMA_DIRECTIVE} for "#pragma", {@link ETokenType#PREPROCESSOR_DIRECTIVE}
 * otherwise. Line splices and comments inside stay part of the directive, a trailing comment does not. As macro
 * bodies are scanned with the same scanner, this also holds for a stringification ("#x") in the middle of a line;
 * "##" is {@link ETokenType#CONCATENATION} and any other '#' an {@link ETokenType#ILLEGAL_CHARACTER}.
 * <p>
 * Like in the Java scanner, a closing angle bracket is always a single {@link ETokenType#GT}, so that nested
 * templates close properly. C++ alternative operator spellings ("and", "not_eq", ...) get the type of their
 * operator. Objective-C "@interface", "@implementation" and "@end" are single keyword tokens, and "@"-strings are
 * string literals. Keywords without a token type of their own (e.g. typedef, union, unsigned, namespace, template,
 * virtual) are identifiers.
 */
class CScanner extends ScannerBase {

	/** The keywords of all languages of the family. */
	private static final List<ETokenType> C_KEYWORDS = List.of(ETokenType.AUTO, ETokenType.BREAK, ETokenType.CASE,
			ETokenType.CHAR, ETokenType.CONST, ETokenType.CONTINUE, ETokenType.DEFAULT, ETokenType.DO,
			ETokenType.DOUBLE, ETokenType.ELSE, ETokenType.ENUM, ETokenType.EXTERN, ETokenType.FLOAT, ETokenType.FOR,
			ETokenType.GOTO, ETokenType.IF, ETokenType.INLINE, ETokenType.INT, ETokenType.LONG, ETokenType.RETURN,
			ETokenType.SHORT, ETokenType.SIZEOF, ETokenType.STATIC, ETokenType.STRUCT, ETokenType.SWITCH,
			ETokenType.VOID, ETokenType.VOLATILE, ETokenType.WHILE);

	/** The additional keywords of C++. */
	private static final List<ETokenType> CPP_KEYWORDS = List.of(ETokenType.BOOL, ETokenType.CATCH, ETokenType.CLASS,
			ETokenType.DELETE, ETokenType.EXPLICIT, ETokenType.FINAL, ETokenType.NEW, ETokenType.OVERRIDE,
			ETokenType.PRIVATE, ETokenType.PROTECTED, ETokenType.PUBLIC, ETokenType.THIS, ETokenType.THROW,
			ETokenType.TRY, ETokenType.USING);

	/** The C++ alternative spellings of operators. */
	private static final Map<String, ETokenType> CPP_ALTERNATIVE_OPERATORS = Map.ofEntries(
			Map.entry("and", ETokenType.ANDAND), Map.entry("or", ETokenType.OROR), Map.entry("not", ETokenType.NOT),
			Map.entry("bitand", ETokenType.AND), Map.entry("bitor", ETokenType.OR), Map.entry("xor", ETokenType.XOR),
			Map.entry("compl", ETokenType.COMP), Map.entry("not_eq", ETokenType.NOTEQ),
			Map.entry("and_eq", ETokenType.ANDEQ), Map.entry("or_eq", ETokenType.OREQ),
			Map.entry("xor_eq", ETokenType.XOREQ));

	/** The languages with the C++ keywords. */
	private static final Set<ELanguage> CPP_LANGUAGES = EnumSet.of(ELanguage.CPP, ELanguage.CPP_MS_CLI,
			ELanguage.OBJECTIVE_CPP);

	/** The languages with the Objective-C keywords. */
	private static final Set<ELanguage> OBJECTIVE_C_LANGUAGES = EnumSet.of(ELanguage.OBJECTIVE_C,
			ELanguage.OBJECTIVE_CPP);

	/** The Objective-C keywords that start with '@', without the '@'. */
	private static final Map<String, ETokenType> OBJECTIVE_C_AT_KEYWORDS = Map.of("interface", ETokenType.INTERFACE,
			"implementation", ETokenType.IMPLEMENTATION, "end", ETokenType.END);

	/** The prefixes of string and character literals. */
	private static final Set<String> LITERAL_PREFIXES = Set.of("L", "u", "U", "u8");

	/** The prefixes of C++ raw string literals. */
	private static final Set<String> RAW_LITERAL_PREFIXES = Set.of("R", "LR", "uR", "UR", "u8R");

	/** Operators and separators; longer ones come first so that the longest match wins. */
	private static final List<Map.Entry<String, ETokenType>> OPERATORS = List.of(Map.entry(">>=", ETokenType.RSHIFTEQ),
			Map.entry("<<=", ETokenType.LSHIFTEQ), Map.entry("...", ETokenType.ELLIPSIS),
			Map.entry("->", ETokenType.POINTERTO), Map.entry("::", ETokenType.SCOPE),
			Map.entry("++", ETokenType.PLUSPLUS), Map.entry("--", ETokenType.MINUSMINUS),
			Map.entry("&&", ETokenType.ANDAND), Map.entry("||", ETokenType.OROR),
			Map.entry("==", ETokenType.EQEQ), Map.entry("!=", ETokenType.NOTEQ), Map.entry("<=", ETokenType.LE),
			Map.entry(">=", ETokenType.GE), Map.entry("+=", ETokenType.PLUSEQ), Map.entry("-=", ETokenType.MINUSEQ),
			Map.entry("*=", ETokenType.MULTEQ), Map.entry("/=", ETokenType.DIVEQ), Map.entry("&=", ETokenType.ANDEQ),
			Map.entry("|=", ETokenType.OREQ), Map.entry("^=", ETokenType.XOREQ), Map.entry("%=", ETokenType.MODEQ),
			Map.entry("<<", ETokenType.LSHIFT), Map.entry("(", ETokenType.LPAREN), Map.entry(")", ETokenType.RPAREN),
			Map.entry("{", ETokenType.LBRACE), Map.entry("}", ETokenType.RBRACE), Map.entry("[", ETokenType.LBRACK),
			Map.entry("]", ETokenType.RBRACK), Map.entry(";", ETokenType.SEMICOLON), Map.entry(",", ETokenType.COMMA),
			Map.entry(".", ETokenType.DOT), Map.entry("=", ETokenType.EQ), Map.entry(">", ETokenType.GT),
			Map.entry("<", ETokenType.LT), Map.entry("!", ETokenType.NOT), Map.entry("~", ETokenType.COMP),
			Map.entry("?", ETokenType.QUESTION), Map.entry(":", ETokenType.COLON), Map.entry("+", ETokenType.PLUS),
			Map.entry("-", ETokenType.MINUS), Map.entry("*", ETokenType.MULT), Map.entry("/", ETokenType.DIV),
			Map.entry("&", ETokenType.AND), Map.entry("|", ETokenType.OR), Map.entry("^", ETokenType.XOR),
			Map.entry("%", ETokenType.MOD));

	/** The words with a token type other than identifier, by language of the family. */
	private static final Map<ELanguage, Map<String, ETokenType>> WORDS_BY_LANGUAGE = new EnumMap<>(ELanguage.class);

	static {
		// Only these six languages get a word map, so the constructor expects one of them.
		for (ELanguage language : List.of(ELanguage.C, ELanguage.OPEN_CL, ELanguage.CPP, ELanguage.CPP_MS_CLI,
				ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP)) {
			Map<String, ETokenType> words = new HashMap<>();
			List<ETokenType> keywords = new ArrayList<>(C_KEYWORDS);
			if (CPP_LANGUAGES.contains(language)) {
				keywords.addAll(CPP_KEYWORDS);
				// The alternative spellings are scanned as words, so they must be in the word map
				// to get their operator's type.
				words.putAll(CPP_ALTERNATIVE_OPERATORS);
				words.put("true", ETokenType.BOOLEAN_LITERAL);
				words.put("false", ETokenType.BOOLEAN_LITERAL);
				words.put("nullptr", ETokenType.NULLPTR);
			}
			if (OBJECTIVE_C_LANGUAGES.contains(language)) {
				// "self" and "super" are keywords only in the Objective-C languages; elsewhere
				// they stay identifiers.
				keywords.addAll(List.of(ETokenType.SELF, ETokenType.SUPER));
			}
			addKeywords(words, keywords);
			WORDS_BY_LANGUAGE.put(language, words);
		}
	}

	/** The words with a token type other than identifier in the scanned language. */
	private final Map<String, ETokenType> words;

	/** Whether the scanned language is Objective-C or Objective-C++. */
	private final boolean objectiveC;

	/** Whether the literal last measured by {@link #endOfQuoted(int, char)} has its closing quote. */
	private boolean lastLiteralTerminated;

	/** Constructor. */
	CScanner(String text, ELanguage language, String originId) {
		super(text, language, originId);
		words = WORDS_BY_LANGUAGE.get(language);
		objectiveC = OBJECTIVE_C_LANGUAGES.contains(language);
	}

	@Override
	protected void scanNext() {
		char c = text.charAt(position);
		// A byte order mark is skipped like whitespace.
		if (Character.isWhitespace(c) || c == '\uFEFF') {
			skipTo(position + 1);
		} else if (c == '\\' && isLineBreak(charAt(position + 1))) {
			skipTo(afterLineBreak(position + 1));
		} else if (lookingAt("//")) {
			ETokenType type = ETokenType.END_OF_LINE_COMMENT;
			// Exactly three slashes or "//!" make a documentation comment; "////" and longer runs
			// are plain comments.
			if ((lookingAt("///") && !lookingAt("////")) || lookingAt("//!")) {
				type = ETokenType.DOCUMENTATION_COMMENT;
			}
			// A backslash at the line end continues a "//" comment onto the next line, as the
			// preprocessor would.
			addToken(type, endOfLogicalLine(position));
		} else if (lookingAt("/*")) {
			scanBlockComment();
		} else if (c == '#') {
			scanHash();
		} else if (c == '"' || c == '\'') {
			scanQuoted(position);
		} else if (isDigit(c) || (c == '.' && isDigit(charAt(position + 1)))) {
			scanNumber();
		} else if (Character.isJavaIdentifierStart(text.codePointAt(position))) {
			scanWord();
		} else if (c == '@' && objectiveC) {
			scanObjectiveCAt();
		} else {
			scanOperator(OPERATORS);
		}
	}

	/** Returns the offset of the end of the logical line (line splices continue it) at or after the offset. */
	private int endOfLogicalLine(int offset) {
		int end = endOfLine(offset);
		// "end > offset" keeps an empty line from reading the character before the offset. A
		// backslash at the very end of the text does not continue the line.
		while (end > offset && end < text.length() && text.charAt(end - 1) == '\\') {
			end = endOfLine(afterLineBreak(end));
		}
		return end;
	}

	/** Scans a block comment; an unclosed one runs to the end of the text. */
	private void scanBlockComment() {
		ETokenType type = ETokenType.TRADITIONAL_COMMENT;
		if ((lookingAt("/**") && !lookingAt("/**/")) || lookingAt("/*!")) {
			type = ETokenType.DOCUMENTATION_COMMENT;
		}
		addToken(type, blockCommentEnd(position));
	}

	/**
	 * Returns the offset after the string or character literal whose opening quote is at the offset, and records in
	 * {@link #lastLiteralTerminated} whether the closing quote was found. Line splices continue the literal; an
	 * unterminated literal ends before the line break.
	 */
	private int endOfQuoted(int offset, char quote) {
		// The caller must read the flag right after the call, because the next call overwrites it.
		lastLiteralTerminated = true;
		int i = offset + 1;
		while (i < text.length() && !isLineBreak(text.charAt(i))) {
			char c = text.charAt(i);
			if (c == quote) {
				return i + 1;
			}
			// An escape skips the next character, so \" does not close the literal. An escaped
			// line break is a splice and continues the literal. A backslash as the last character
			// just advances by one.
			if (c == '\\' && i + 1 < text.length()) {
				i = isLineBreak(text.charAt(i + 1)) ? afterLineBreak(i + 1) : i + 2;
			} else {
				i++;
			}
		}
		// Reached at a line break or at the end of the text without a closing quote.
		lastLiteralTerminated = false;
		return i;
	}

	/**
	 * Scans a string (double quote) or character (single quote) literal whose quote is at the offset; any prefix
	 * before it is part of the token.
	 */
	private void scanQuoted(int quoteOffset) {
		char quote = text.charAt(quoteOffset);
		int end = endOfQuoted(quoteOffset, quote);
		if (quote == '"') {
			addToken(lastLiteralTerminated ? ETokenType.STRING_LITERAL : ETokenType.UNTERMINATED_STRING_LITERAL, end);
		} else {
			addToken(lastLiteralTerminated ? ETokenType.CHARACTER_LITERAL : ETokenType.UNTERMINATED_CHARACTER_LITERAL,
					end);
		}
	}

	/**
	 * Scans a '#': a preprocessor directive if a name or a number follows (after blanks), a concatenation for "##",
	 * and an illegal character otherwise.
	 */
	private void scanHash() {
		if (lookingAt("##")) {
			addToken(ETokenType.CONCATENATION, position + 2);
			return;
		}
		int nameStart = position + 1;
		// Blanks between '#' and the name are allowed, e.g. "#  define".
		while (charAt(nameStart) == ' ' || charAt(nameStart) == '\t') {
			nameStart++;
		}
		// A lone '#' at the end of the text, or one before punctuation, is one illegal character.
		// Digits are accepted for line markers such as "# 12".
		if (nameStart >= text.length() || !(Character.isJavaIdentifierStart(charAt(nameStart))
				|| isDigit(charAt(nameStart)))) {
			addToken(ETokenType.ILLEGAL_CHARACTER, position + 1);
			return;
		}
		ETokenType type = ETokenType.PREPROCESSOR_DIRECTIVE;
		if (text.startsWith("pragma", nameStart) && !Character.isJavaIdentifierPart(charAt(nameStart + 6))) {
			type = ETokenType.PRAGMA_DIRECTIVE;
		}
		// The token starts at the '#' even though the content end is searched from the name.
		addToken(type, endOfDirective(nameStart));
	}

	/**
	 * Returns the offset after the last character of the directive that is neither whitespace nor part of a
	 * trailing comment. The directive ends at the first line break that is neither spliced nor inside a block
	 * comment.
	 */
	private int endOfDirective(int offset) {
		// The name's first character is not whitespace, so the content end always moves past the
		// offset.
		int contentEnd = offset;
		int i = offset;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '\\' && isLineBreak(charAt(i + 1))) {
				i = afterLineBreak(i + 1);
			} else if (isLineBreak(c) || text.startsWith("//", i)) {
				break;
			} else if (text.startsWith("/*", i)) {
				i = blockCommentEnd(i);
			} else if (c == '"' || c == '\'') {
				i = endOfQuoted(i, c);
				contentEnd = i;
			} else {
				i++;
				if (!Character.isWhitespace(c)) {
					contentEnd = i;
				}
			}
		}
		return contentEnd;
	}

	/**
	 * Scans a number (a preprocessing number: digits, letters, '_', '.', signed exponents and digit separators) and
	 * classifies it as integer or floating point literal.
	 */
	private void scanNumber() {
		int i = position;
		while (i < text.length()) {
			char c = text.charAt(i);
			char next = charAt(i + 1);
			// A sign after e, E, p or P belongs to the number, so "1e+5" and "0x1p-3" are single
			// tokens.
			if ("eEpP".indexOf(c) >= 0 && (next == '+' || next == '-')) {
				i += 2;
			} else if (c == '\'' && Character.isLetterOrDigit(next)) {
				i += 2;
			} else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
				i++;
			} else {
				break;
			}
		}
		// The text is lowercased only for classification; the token keeps the original text.
		String number = text.substring(position, i).toLowerCase(Locale.ROOT);
		boolean floatingPoint;
		if (number.startsWith("0x")) {
			// In hexadecimal, 'e' and 'f' are digits, so only '.' or 'p' mark floating point:
			// "0x1f" is an integer, "0x1p3" floating.
			floatingPoint = number.contains(".") || number.contains("p");
		} else {
			// "1.0", "1e5" and "1f" are floating point; "10" and "10ul" are integers.
			floatingPoint = number.contains(".") || number.contains("e") || number.endsWith("f");
		}
		addToken(floatingPoint ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, i);
	}

	/** Scans an identifier, keyword, alternative operator, or a literal with an encoding prefix. */
	private void scanWord() {
		int i = javaIdentifierEnd(position);
		String word = text.substring(position, i);
		char next = charAt(i);
		// A prefix counts only if the quote follows directly. A lone "L" or "R" is an identifier.
		if (RAW_LITERAL_PREFIXES.contains(word) && next == '"') {
			scanRawString(i);
		} else if (LITERAL_PREFIXES.contains(word) && (next == '"' || next == '\'')) {
			// The token still starts at the prefix, because the position has not moved.
			scanQuoted(i);
		} else {
			addToken(words.getOrDefault(word, ETokenType.IDENTIFIER), i);
		}
	}

	/** Scans a C++ raw string literal R"delimiter(...)delimiter" whose quote is at the offset. */
	private void scanRawString(int quoteOffset) {
		// For R"ab(x)ab" the delimiter is "ab" and the literal closes at )ab".
		int parenthesis = text.indexOf('(', quoteOffset);
		int lineEnd = endOfLine(quoteOffset);
		// The '(' must be on the quote's line; otherwise the token ends at the line end.
		if (parenthesis < 0 || parenthesis > lineEnd) {
			addToken(ETokenType.UNTERMINATED_STRING_LITERAL, lineEnd);
			return;
		}
		String closing = ")" + text.substring(quoteOffset + 1, parenthesis) + "\"";
		int end = text.indexOf(closing, parenthesis + 1);
		if (end < 0) {
			// Unlike ordinary literals, an unclosed raw string runs to the end of the text.
			addToken(ETokenType.UNTERMINATED_STRING_LITERAL, text.length());
		} else {
			addToken(ETokenType.STRING_LITERAL, end + closing.length());
		}
	}

	/** Scans an Objective-C '@': a string literal, one of the '@' keywords, or the '@' operator. */
	private void scanObjectiveCAt() {
		// The token for @"..." starts at the '@', so it includes it.
		if (charAt(position + 1) == '"') {
			scanQuoted(position + 1);
			return;
		}
		int i = position + 1;
		while (i < text.length() && Character.isJavaIdentifierPart(text.charAt(i))) {
			i++;
		}
		// For other words, such as "@property", only the '@' becomes a token and the word is
		// scanned next as an identifier.
		ETokenType keyword = OBJECTIVE_C_AT_KEYWORDS.get(text.substring(position + 1, i));
		if (keyword != null) {
			addToken(keyword, i);
		} else {
			addToken(ETokenType.AT_OPERATOR, position + 1);
		}
	}
}
