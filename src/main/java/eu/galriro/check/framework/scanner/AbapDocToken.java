package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#ABAPDOC}. */
public class AbapDocToken extends TokenBase {

	/** Constructor. */
	public AbapDocToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Fixes the language to ABAP Doc; all other values are passed through.
		super(ELanguage.ABAPDOC, type, offset, lineNumber, text, originId);
	}
}
