package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#MATLAB}. */
public class MatlabToken extends TokenBase {

	/** Constructor. */
	public MatlabToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The language is fixed; only the token's own data is passed in.
		super(ELanguage.MATLAB, type, offset, lineNumber, text, originId);
	}
}
