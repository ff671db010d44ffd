package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#OPEN_CL}. */
public class OpenCLToken extends TokenBase {

	/** Constructor. */
	public OpenCLToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The language is fixed; only the token's own data is passed in.
		super(ELanguage.OPEN_CL, type, offset, lineNumber, text, originId);
	}
}
