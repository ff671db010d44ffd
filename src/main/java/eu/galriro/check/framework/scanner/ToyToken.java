package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#TOY}. */
public class ToyToken extends TokenBase {

	/** Constructor. */
	public ToyToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Fixes the language as TOY for every token of this class.
		super(ELanguage.TOY, type, offset, lineNumber, text, originId);
	}
}
