package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#VB}. */
public class VBToken extends TokenBase {

	/** Constructor. */
	public VBToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Fixes the language as VB for every token of this class.
		super(ELanguage.VB, type, offset, lineNumber, text, originId);
	}
}
