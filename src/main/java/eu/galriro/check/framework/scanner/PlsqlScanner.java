package eu.galriro.check.framework.scanner;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Scanner for PL/SQL and Oracle SQL. Whitespace is skipped and words are case-insensitive. "--" comments are
 * {@link ETokenType#END_OF_LINE_COMMENT}s, "/* ... *&#47;" comments {@link ETokenType#TRADITIONAL_COMMENT}s. Words
 * that have a token type of the same name (e.g. SELECT, FROM, INTO, IF, THEN, END) become that type, "ELSIF" becomes
 * {@link ETokenType#ELSEIF}, "AND", "OR" and "NOT" become {@link ETokenType#ANDAND}, {@link ETokenType#OROR} and
 * {@link ETokenType#NOT}, and "CROSS JOIN" is one {@link ETokenType#CROSS_JOIN} token. All other words (also BEGIN,
 * LOOP, DECLARE, PROCEDURE, ...) and double-quoted names are identifiers. String literals may use the N and Q
 * (alternative quoting) prefixes; "=&gt;" is {@link ETokenType#ASSOCIATION}, ":=" {@link ETokenType#ASSIGNMENT},
 * "||" {@link ETokenType#CONCATENATION}, "%" {@link ETokenType#ATTRIBUTE_INDICATOR}, and the label brackets
 * "&lt;&lt;" and "&gt;&gt;" are {@link ETokenType#LSHIFT} and {@link ETokenType#RSHIFT}. The SQL dialects
 * ({@link SqlDialectScanner}) scan the same way with words of their own.
 */
class PlsqlScanner extends ScannerBase {

	/** The keywords and the words of literals of PL/SQL, by their lower-case text. */
	static final Map<String, ETokenType> WORDS = new HashMap<>();

	static {
		// All keys are lowercase, since scanWord lowercases each word before lookup.
		addKeywords(WORDS, List.of(ETokenType.AS, ETokenType.AVG, ETokenType.BETWEEN, ETokenType.BOOLEAN,
				ETokenType.CASE, ETokenType.CHAR, ETokenType.COLLECT, ETokenType.CONTINUE, ETokenType.COUNT,
				ETokenType.DEFAULT, ETokenType.DELETE, ETokenType.ELSE, ETokenType.END, ETokenType.FLOAT,
				ETokenType.FOR, ETokenType.FROM, ETokenType.GOTO, ETokenType.GRANT, ETokenType.IF, ETokenType.IN,
				ETokenType.INT, ETokenType.INTO, ETokenType.IS, ETokenType.LIKE, ETokenType.LONG, ETokenType.MAX,
				ETokenType.MIN, ETokenType.ON, ETokenType.OPEN, ETokenType.OUT, ETokenType.PACKAGE, ETokenType.RAISE,
				ETokenType.RETURN, ETokenType.RETURNING, ETokenType.ROWTYPE, ETokenType.SELECT, ETokenType.SET,
				ETokenType.STDDEV, ETokenType.SUM, ETokenType.TABLE, ETokenType.THEN, ETokenType.TRANSACTION,
				ETokenType.TYPE, ETokenType.USING, ETokenType.VARIANCE, ETokenType.WHEN, ETokenType.WHERE,
				ETokenType.WHILE, ETokenType.WITH));
		WORDS.put("elsif", ETokenType.ELSEIF);
		WORDS.put("and", ETokenType.ANDAND);
		WORDS.put("or", ETokenType.OROR);
		WORDS.put("not", ETokenType.NOT);
		WORDS.put("null", ETokenType.NULL_LITERAL);
		WORDS.put("true", ETokenType.BOOLEAN_LITERAL);
		WORDS.put("false", ETokenType.BOOLEAN_LITERAL);
	}

	/** Operators and delimiters; longer ones come first so that the longest match wins. */
	private static final List<Map.Entry<String, ETokenType>> OPERATORS = List.of(
			Map.entry(":=", ETokenType.ASSIGNMENT), Map.entry("=>", ETokenType.ASSOCIATION),
			Map.entry("||", ETokenType.CONCATENATION), Map.entry("**", ETokenType.POWER),
			Map.entry("<>", ETokenType.NOTEQ), Map.entry("!=", ETokenType.NOTEQ), Map.entry("^=", ETokenType.NOTEQ),
			Map.entry("~=", ETokenType.NOTEQ), Map.entry("<=", ETokenType.LE), Map.entry(">=", ETokenType.GE),
			Map.entry("<<", ETokenType.LSHIFT), Map.entry(">>", ETokenType.RSHIFT), Map.entry("(", ETokenType.LPAREN),
			Map.entry(")", ETokenType.RPAREN), Map.entry(",", ETokenType.COMMA), Map.entry(";", ETokenType.SEMICOLON),
			Map.entry(".", ETokenType.DOT), Map.entry(":", ETokenType.COLON), Map.entry("=", ETokenType.EQ),
			Map.entry("<", ETokenType.LT), Map.entry(">", ETokenType.GT), Map.entry("+", ETokenType.PLUS),
			Map.entry("-", ETokenType.MINUS), Map.entry("*", ETokenType.MULT), Map.entry("/", ETokenType.DIV),
			Map.entry("%", ETokenType.ATTRIBUTE_INDICATOR), Map.entry("@", ETokenType.AT_OPERATOR));

	/** Closing delimiters of the bracket pairs of Q-quoted strings, by opening delimiter. */
	private static final Map<Character, Character> Q_QUOTE_PAIRS = Map.of('[', ']', '{', '}', '(', ')', '<', '>');

	/** The keywords and the words of literals of the scanned language, by their lower-case text. */
	private final Map<String, ETokenType> words;

	/** Constructor. */
	PlsqlScanner(String text, String originId) {
		// PL/SQL uses the shared WORDS map. Dialects pass their own map through the other
		// constructor.
		this(text, ELanguage.PLSQL, originId, WORDS);
	}

	/** Constructor for a SQL dialect that differs from PL/SQL in its words. */
	protected PlsqlScanner(String text, ELanguage language, String originId, Map<String, ETokenType> words) {
		super(text, language, originId);
		this.words = words;
	}

	@Override
	protected void scanNext() {
		char c = text.charAt(position);
		// Character.isWhitespace is false for the byte order mark U+FEFF, so it is skipped
		// explicitly.
		if (Character.isWhitespace(c) || c == '\uFEFF') {
			skipTo(position + 1);
		} else if (lookingAt("--")) {
			// This must come before the operators, or "--" would become two MINUS tokens.
			addToken(ETokenType.END_OF_LINE_COMMENT, endOfLine(position));
		} else if (lookingAt("/*")) {
			addToken(ETokenType.TRADITIONAL_COMMENT, blockCommentEnd(position));
		} else if (c == '\'') {
			scanString(position);
		} else if ("nNqQ".indexOf(c) >= 0 && stringAfterPrefix() >= 0) {
			scanString(stringAfterPrefix());
		} else if (c == '"') {
			int end = text.indexOf('"', position + 1);
			// An unclosed double quote makes only the quote an ILLEGAL_CHARACTER, and scanning
			// resumes after it.
			addToken(end < 0 ? ETokenType.ILLEGAL_CHARACTER : ETokenType.IDENTIFIER, end < 0 ? position + 1 : end + 1);
		} else if (isDigit(c) || (c == '.' && isDigit(charAt(position + 1)))) {
			scanNumber();
		} else if (Character.isLetter(c)) {
			scanWord();
		} else {
			scanOperator(OPERATORS);
		}
	}

	/** Returns the offset of the quote after an N, Q or NQ prefix at the position, or -1 if no string follows. */
	private int stringAfterPrefix() {
		int i = position;
		if (Character.toLowerCase(charAt(i)) == 'n') {
			i++;
		}
		if (Character.toLowerCase(charAt(i)) == 'q') {
			i++;
		}
		if (i > position && charAt(i) == '\'') {
			return i;
		}
		return -1;
	}

	/**
	 * Scans a string literal whose opening quote is at the given offset ("''" is an escaped quote). After a Q prefix,
	 * the character after the quote is the delimiter (brackets close with their partner) and the literal ends with
	 * the closing delimiter and a quote.
	 */
	private void scanString(int quoteOffset) {
		// Only a q right before the quote selects Q-quoting. "N'..." takes the plain path below.
		if (quoteOffset > position && Character.toLowerCase(text.charAt(quoteOffset - 1)) == 'q') {
			char open = charAt(quoteOffset + 1);
			// Brackets close with their partner, as in "q'[it's]'" ending at "]'". Any other
			// delimiter closes itself, as in "q'!x!'".
			String closing = Q_QUOTE_PAIRS.getOrDefault(open, open) + "'";
			int end = text.indexOf(closing, quoteOffset + 2);
			// A missing delimiter or closing pair makes the literal run to the end of the text.
			if (open == 0 || end < 0) {
				addToken(ETokenType.UNTERMINATED_STRING_LITERAL, text.length());
			} else {
				// end + 2 includes the closing delimiter and the quote.
				addToken(ETokenType.STRING_LITERAL, end + 2);
			}
			return;
		}
		int i = quoteOffset + 1;
		while (i < text.length()) {
			if (text.charAt(i) == '\'') {
				// "''" is an escaped quote, so "'it''s'" is one literal. The extra increment skips
				// the second quote.
				if (charAt(i + 1) != '\'') {
					addToken(ETokenType.STRING_LITERAL, i + 1);
					return;
				}
				i++;
			}
			i++;
		}
		// Here i equals the text length, so an unterminated literal takes the rest of the text.
		addToken(ETokenType.UNTERMINATED_STRING_LITERAL, i);
	}

	/**
	 * Scans a number: digits with an optional fraction and exponent and an optional f/d suffix (binary float/double).
	 * A "." followed by another "." (the range operator in "1..10") is not a fraction.
	 */
	private void scanNumber() {
		int i = skipDigits(position);
		boolean floatingPoint = false;
		// In "1..10", the 1 stays an integer and the ".." is left for the operators.
		if (charAt(i) == '.' && charAt(i + 1) != '.') {
			floatingPoint = true;
			i = skipDigits(i + 1);
		}
		// sign shifts the exponent digits by one in "1e-5". "1e" with no digit leaves the "e"
		// unscanned here.
		int sign = charAt(i + 1) == '+' || charAt(i + 1) == '-' ? 1 : 0;
		if (Character.toLowerCase(charAt(i)) == 'e' && isDigit(charAt(i + 1 + sign))) {
			floatingPoint = true;
			i = skipDigits(i + 1 + sign);
		}
		// A suffix counts only at the end of a word, so "2.5f" is one float, but in "1day" only
		// the "1" is a number.
		if ("fFdD".indexOf(charAt(i)) >= 0 && !Character.isLetterOrDigit(charAt(i + 1))) {
			floatingPoint = true;
			i++;
		}
		addToken(floatingPoint ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, i);
	}

	/** Skips decimal digits from the given offset. */
	private int skipDigits(int offset) {
		int i = offset;
		while (isDigit(charAt(i))) {
			i++;
		}
		return i;
	}

	/** Scans a keyword, literal word or identifier (letters, digits, "_", "$" and "#"), joining "CROSS JOIN". */
	private void scanWord() {
		int end = wordEnd(position);
		String word = text.substring(position, end).toLowerCase(Locale.ROOT);
		if (word.equals("cross")) {
			int next = end;
			// "CROSS" and "JOIN" may be separated by any whitespace, line breaks included.
			while (next < text.length() && Character.isWhitespace(text.charAt(next))) {
				next++;
			}
			// At least one blank is needed, and the next word must be exactly "join", so "CROSS
			// JOINED" does not merge.
			if (next > end && wordEnd(next) == next + 4 && text.substring(next, next + 4).equalsIgnoreCase("join")) {
				addToken(ETokenType.CROSS_JOIN, next + 4);
				return;
			}
		}
		// Words not in the map, including BEGIN and LOOP, become identifiers.
		addToken(words.getOrDefault(word, ETokenType.IDENTIFIER), end);
	}

	/** Returns the end of the word starting at the given offset. */
	protected int wordEnd(int offset) {
		int i = offset;
		// "_", "$" and "#" may occur inside names such as "v_$x#". scanWord only starts at a
		// letter, so they never begin a word.
		while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || "_$#".indexOf(text.charAt(i)) >= 0)) {
			i++;
		}
		return i;
	}
}
