package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#NL_TESTS}. */
public class NLTestToken extends TokenBase {

	/** Constructor. */
	public NLTestToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The language is fixed; only the token's own data is passed in.
		super(ELanguage.NL_TESTS, type, offset, lineNumber, text, originId);
	}
}
