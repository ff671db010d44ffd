package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#GOSU}. */
public class GosuToken extends TokenBase {

	/** Constructor. */
	public GosuToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Fixes the language to GOSU; callers give only type, position, text and origin.
		super(ELanguage.GOSU, type, offset, lineNumber, text, originId);
	}
}
