package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#PHP}. */
public class PHPToken extends TokenBase {

	/** Constructor. */
	public PHPToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The language is fixed; only the token's own data is passed in.
		super(ELanguage.PHP, type, offset, lineNumber, text, originId);
	}
}
