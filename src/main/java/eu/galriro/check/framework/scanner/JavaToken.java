package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#JAVA}. */
public class JavaToken extends TokenBase {

	/** Constructor. */
	public JavaToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Fixes the language to JAVA; callers give only type, position, text and origin.
		super(ELanguage.JAVA, type, offset, lineNumber, text, originId);
	}
}
