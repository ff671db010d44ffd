package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#GO}. */
public class GoToken extends TokenBase {

	/** Constructor. */
	public GoToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		super(ELanguage.GO, type, offset, lineNumber, text, originId);
	}
}
