package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#RUST}. */
public class RustToken extends TokenBase {

	/** Constructor. */
	public RustToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The language is fixed here, so callers pass only the token data.
		super(ELanguage.RUST, type, offset, lineNumber, text, originId);
	}
}
