package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#OSCRIPT}. */
public class OScriptToken extends TokenBase {

	/** Constructor. */
	public OScriptToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The language is fixed; only the token's own data is passed in.
		super(ELanguage.OSCRIPT, type, offset, lineNumber, text, originId);
	}
}
