package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#SWIFT}. */
public class SwiftToken extends TokenBase {

	/** Constructor. */
	public SwiftToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Every Swift token gets its language here; the scanner supplies the rest.
		super(ELanguage.SWIFT, type, offset, lineNumber, text, originId);
	}
}
