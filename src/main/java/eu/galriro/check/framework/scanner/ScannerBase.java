package eu.galriro.check.framework.scanner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Base class of the hand-written scanners. Walks over the text, keeps track of the current line, and creates the
 * tokens of the language through its {@link LanguageProperties}. Subclasses scan one token (or skip whitespace) per
 * call of {@link #scanNext()}.
 */
abstract class ScannerBase {

	/** The scanned text. */
	protected final String text;

	/** The properties of the language, used to create its tokens. */
	private final LanguageProperties languageProperties;

	/** The origin id of all tokens. */
	private final String originId;

	/** The tokens found so far. */
	protected final List<IToken> tokens = new ArrayList<>();

	/** The offset of the next character to scan. */
	protected int position;

	/** The 0-based line of {@link #position}. */
	private int line;

	/** Constructor. */
	protected ScannerBase(String text, ELanguage language, String originId) {
		this.text = text;
		this.languageProperties = LanguageProperties.of(language);
		this.originId = originId;
	}

	/** Scans the whole text and returns the tokens. */
	public List<IToken> scan() {
		// Each scanNext must advance position, or this loop never ends.
		while (position < text.length()) {
			scanNext();
		}
		return tokens;
	}

	/** Scans from {@link #position} and moves it forward by at least one character. */
	protected abstract void scanNext();

	/** Adds a token of the given type from {@link #position} up to the (exclusive) end and moves past it. */
	protected void addToken(ETokenType type, int end) {
		// The token gets the line of its start; skipTo then counts the lines inside it.
		tokens.add(languageProperties.createToken(type, position, line, text.substring(position, end), originId));
		skipTo(end);
	}

	/** Moves {@link #position} to the given offset, counting the line breaks passed ("\r\n" counts once). */
	protected void skipTo(int end) {
		for (int i = position; i < end; i++) {
			char c = text.charAt(i);
			// In "\r\n" only the '\n' counts, and a lone '\r' counts as well, so each line break
			// is counted once.
			if (c == '\n' || (c == '\r' && charAt(i + 1) != '\n')) {
				line++;
			}
		}
		position = end;
	}

	/** Returns the character at the given offset, or 0 beyond the text. */
	protected char charAt(int offset) {
		if (offset < text.length()) {
			return text.charAt(offset);
		}
		// 0 is never a digit, quote, letter or line break, so a lookahead past the end fails every
		// check.
		return 0;
	}

	/** Returns whether the text continues at {@link #position} with the given string. */
	protected boolean lookingAt(String string) {
		return text.startsWith(string, position);
	}

	/** Returns the offset of the next line break ('\r' or '\n') at or after the given offset, or the text length. */
	protected int endOfLine(int offset) {
		int end = offset;
		while (end < text.length() && !isLineBreak(text.charAt(end))) {
			end++;
		}
		return end;
	}

	/** Returns the offset after the line break at the given offset ("\r\n" is one line break). */
	protected int afterLineBreak(int offset) {
		// The offset must hold a line break.
		if (text.startsWith("\r\n", offset)) {
			return offset + 2;
		}
		return offset + 1;
	}

	/** Returns whether the character is '\r' or '\n'. */
	protected static boolean isLineBreak(char c) {
		return c == '\r' || c == '\n';
	}

	/** Returns the type of the last token found, or null if there is none. */
	protected ETokenType lastTokenType() {
		if (tokens.isEmpty()) {
			return null;
		}
		return tokens.getLast().getType();
	}

	/** Puts each keyword into the words by its lower-case name. */
	protected static void addKeywords(Map<String, ETokenType> words, List<ETokenType> keywords) {
		for (ETokenType keyword : keywords) {
			// Locale.ROOT keeps the keys locale-independent; in a Turkish locale, "IF" would
			// otherwise lower-case to a dotless i.
			words.put(keyword.name().toLowerCase(Locale.ROOT), keyword);
		}
	}

	/**
	 * Returns the common operators with the further ones of a language (which replace common ones of the same text),
	 * longest first so that the longest match wins.
	 */
	protected static List<Map.Entry<String, ETokenType>> longestFirst(Map<String, ETokenType> common,
			Map<String, ETokenType> further) {
		Map<String, ETokenType> allOperators = new HashMap<>(common);
		// An entry of the language replaces a common entry with the same text.
		allOperators.putAll(further);
		List<Map.Entry<String, ETokenType>> sorted = new ArrayList<>(allOperators.entrySet());
		// Only the length order matters, because two different strings of equal length cannot both
		// match at one position.
		sorted.sort(Comparator.comparingInt((Map.Entry<String, ETokenType> entry) -> entry.getKey().length())
				.reversed());
		return sorted;
	}

	/** Returns whether the character is an ASCII digit. */
	protected static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/** Returns whether the character may start an identifier (a letter, '_' or a high surrogate). */
	protected static boolean isIdentifierStart(char c) {
		// A high surrogate is accepted so that the whole pair stays in the identifier.
		return Character.isLetter(c) || c == '_' || Character.isHighSurrogate(c);
	}

	/** Returns whether the character may continue an identifier. */
	protected static boolean isIdentifierPart(char c) {
		return isIdentifierStart(c) || isDigit(c) || Character.isLowSurrogate(c);
	}

	/** Returns the end of the characters from the offset that may continue an identifier. */
	protected int identifierEnd(int offset) {
		int i = offset;
		while (i < text.length() && isIdentifierPart(text.charAt(i))) {
			i++;
		}
		return i;
	}

	/** Returns the end of the code points from the offset that may continue a Java identifier. */
	protected int javaIdentifierEnd(int offset) {
		int i = offset;
		while (i < text.length() && Character.isJavaIdentifierPart(text.codePointAt(i))) {
			i += Character.charCount(text.codePointAt(i));
		}
		return i;
	}

	/** Skips digits of the given radix and underscores. */
	protected int skipDigits(int offset, int radix) {
		int i = offset;
		// Character.digit also accepts non-ASCII digits. Underscores are taken anywhere, even at
		// the end, as in "1_".
		while (i < text.length() && (Character.digit(text.charAt(i), radix) >= 0 || text.charAt(i) == '_')) {
			i++;
		}
		return i;
	}

	/** Skips the sign and digits of an exponent. */
	protected int skipExponent(int offset) {
		int i = offset;
		if (charAt(i) == '+' || charAt(i) == '-') {
			i++;
		}
		return skipDigits(i, 10);
	}

	/**
	 * Scans a number of a Java-like language: hexadecimal or binary digits, or decimal digits with fraction and
	 * exponent (all with underscores), followed by the letters of a type suffix (e.g. "L", "G" or "bd"). It is a
	 * floating point literal if it has a fraction or exponent or one of the given (lower-case) floating point
	 * suffixes. A dot starts a fraction only before a digit, so ranges ("1..2") and member calls stay apart.
	 */
	protected void scanNumberWithSuffix(Set<String> floatingPointSuffixes) {
		int i = position;
		boolean floatingPoint = false;
		char next = Character.toLowerCase(charAt(i + 1));
		if (text.charAt(i) == '0' && (next == 'x' || next == 'b')) {
			i = skipDigits(i + 2, next == 'x' ? 16 : 2);
		} else {
			i = skipDigits(i, 10);
			// A fraction starts only before a digit, so "1." scans as the integer "1" followed by
			// a dot.
			if (charAt(i) == '.' && isDigit(charAt(i + 1))) {
				floatingPoint = true;
				i = skipDigits(i + 1, 10);
			}
			char sign = charAt(i + 1);
			if (Character.toLowerCase(charAt(i)) == 'e'
					&& (isDigit(sign) || ((sign == '+' || sign == '-') && isDigit(charAt(i + 2))))) {
				floatingPoint = true;
				i = skipExponent(i + 1);
			}
		}
		int end = identifierEnd(i);
		// The suffix runs from i to end; for "1.5f" it is "f" and for "10L" it is "l".
		if (floatingPointSuffixes.contains(text.substring(i, end).toLowerCase(Locale.ROOT))) {
			floatingPoint = true;
		}
		addToken(floatingPoint ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, end);
	}

	/**
	 * Scans a literal from the position up to the closing delimiter (which may be on a later line); a backslash
	 * escapes the next character. Without closing delimiter, the literal is unterminated and runs to the end of the
	 * text.
	 */
	protected void scanDelimited(String opening, String closing, ETokenType type, ETokenType unterminatedType) {
		int i = position + opening.length();
		while (i < text.length()) {
			if (text.startsWith(closing, i)) {
				addToken(type, i + closing.length());
				return;
			}
			// A backslash skips the escaped character, so an escaped closing delimiter does not
			// end the literal.
			i += text.charAt(i) == '\\' ? 2 : 1;
		}
		addToken(unterminatedType, text.length());
	}

	/** Returns the offset after the "*&#47;" that closes the block comment at the offset, or the text length. */
	protected int blockCommentEnd(int offset) {
		int end = text.indexOf("*/", offset + 2);
		if (end < 0) {
			return text.length();
		}
		return end + 2;
	}

	/** Returns the end of the (nestable) block comment at the position; an unclosed one runs to the end of text. */
	protected int nestedBlockCommentEnd() {
		return nestedBlockCommentEnd("/*", "*/");
	}

	/**
	 * Returns the end of the (nestable) comment at the position with the given two-character opening and closing
	 * markers; an unclosed one runs to the end of text.
	 */
	protected int nestedBlockCommentEnd(String opening, String closing) {
		int depth = 0;
		int i = position;
		while (i < text.length()) {
			if (text.startsWith(opening, i)) {
				depth++;
				i += 2;
			} else if (text.startsWith(closing, i)) {
				depth--;
				i += 2;
				if (depth == 0) {
					return i;
				}
			} else {
				i++;
			}
		}
		return text.length();
	}

	/** Adds the block comment up to the end: documentation for "/**" (not "/**&#47;"), else traditional. */
	protected void scanBlockComment(int end) {
		ETokenType type = ETokenType.TRADITIONAL_COMMENT;
		if (lookingAt("/**") && !lookingAt("/**/")) {
			type = ETokenType.DOCUMENTATION_COMMENT;
		}
		addToken(type, end);
	}

	/**
	 * Scans a literal in the quote at the position, in which a backslash escapes the next character. Without closing
	 * quote before the end of the line, the literal is unterminated and ends before the line break.
	 */
	protected void scanQuotedWithEscapes(char quote, ETokenType type, ETokenType unterminatedType) {
		int i = position + 1;
		while (i < text.length() && !isLineBreak(text.charAt(i))) {
			char c = text.charAt(i);
			if (c == quote) {
				addToken(type, i + 1);
				return;
			}
			// A backslash before a line break or at the end of the text escapes nothing, so the
			// literal ends there unterminated.
			if (c == '\\' && i + 1 < text.length() && !isLineBreak(text.charAt(i + 1))) {
				i++;
			}
			i++;
		}
		addToken(unterminatedType, i);
	}

	/** Scans the first of the operators (longest first) that the text continues with, or a single illegal character. */
	protected void scanOperator(List<Map.Entry<String, ETokenType>> operators) {
		for (Map.Entry<String, ETokenType> operator : operators) {
			if (lookingAt(operator.getKey())) {
				addToken(operator.getValue(), position + operator.getKey().length());
				return;
			}
		}
		// Even without a match the position advances, which keeps the scan loop going.
		addIllegalCharacter();
	}

	/** Adds the code point at the position as an illegal character. */
	protected void addIllegalCharacter() {
		// The whole code point is taken, so a surrogate pair is never split into two tokens.
		addToken(ETokenType.ILLEGAL_CHARACTER, position + Character.charCount(text.codePointAt(position)));
	}
}
