package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#ABAP}. */
public class ABAPToken extends TokenBase {

	/** Constructor. */
	public ABAPToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Fixes the language to ABAP; all other values are passed through.
		super(ELanguage.ABAP, type, offset, lineNumber, text, originId);
	}
}
