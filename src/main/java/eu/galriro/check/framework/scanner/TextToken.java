package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#TEXT}. */
public class TextToken extends TokenBase {

	/** Constructor. */
	public TextToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Fixes the language as TEXT for every token of this class.
		super(ELanguage.TEXT, type, offset, lineNumber, text, originId);
	}
}
