package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#XML}. */
public class XMLToken extends TokenBase {

	/** Constructor. */
	public XMLToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Fixes the language as XML for every token of this class.
		super(ELanguage.XML, type, offset, lineNumber, text, originId);
	}
}
