package eu.galriro.check.framework.scanner;

import java.util.ArrayList;
import java.util.List;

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
		while (position < text.length()) {
			scanNext();
		}
		return tokens;
	}

	/** Scans from {@link #position} and moves it forward by at least one character. */
	protected abstract void scanNext();

	/** Adds a token of the given type from {@link #position} up to the (exclusive) end and moves past it. */
	protected void addToken(ETokenType type, int end) {
		tokens.add(languageProperties.createToken(type, position, line, text.substring(position, end), originId));
		skipTo(end);
	}

	/** Moves {@link #position} to the given offset, counting the line breaks passed ("\r\n" counts once). */
	protected void skipTo(int end) {
		for (int i = position; i < end; i++) {
			char c = text.charAt(i);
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
}
