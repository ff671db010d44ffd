package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#ADA}. */
public class AdaToken extends TokenBase {

	/** Constructor. */
	public AdaToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Fixes the language to Ada; all other values are passed through.
		super(ELanguage.ADA, type, offset, lineNumber, text, originId);
	}
}
