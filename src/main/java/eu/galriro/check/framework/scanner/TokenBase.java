package eu.galriro.check.framework.scanner;

/**
 * Base class of the tokens of all languages. Each subclass fixes the language; new tokens of the same class are
 * created through the language's {@link LanguageProperties}.
 */
public abstract class TokenBase implements IToken {

	/** The language of the token. */
	private final ELanguage language;

	/** The type of the token. */
	private final ETokenType type;

	/** The offset of the first character. */
	private final int offset;

	/** The 0-based line number. */
	private final int lineNumber;

	/** The text of the token. */
	private final String text;

	/** The origin id of the token. */
	private final String originId;

	/** Constructor. */
	protected TokenBase(ELanguage language, ETokenType type, int offset, int lineNumber, String text,
			String originId) {
		this.language = language;
		this.type = type;
		this.offset = offset;
		this.lineNumber = lineNumber;
		this.text = text;
		this.originId = originId;
	}

	@Override
	public ETokenType getType() {
		return type;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public int getEndOffset() {
		// The end is inclusive: offset 4 with text "abc" gives 6; an empty text gives offset - 1.
		return offset + text.length() - 1;
	}

	@Override
	public int getLineNumber() {
		return lineNumber;
	}

	@Override
	public ELanguage getLanguage() {
		return language;
	}

	@Override
	public String getOriginId() {
		return originId;
	}

	@Override
	public IToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Only this token's language is used, so LanguageProperties yields a token of the same
		// class whatever the other arguments.
		return LanguageProperties.of(language).createToken(type, offset, lineNumber, text, originId);
	}

	/** Returns type, text and position, e.g. for debug output. */
	@Override
	public String toString() {
		return type + " '" + text + "' (line " + lineNumber + ", offset " + offset + ")";
	}
}
