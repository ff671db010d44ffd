package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#JAVADOC}. */
public class JavaDocToken extends TokenBase {

	/** Constructor. */
	public JavaDocToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Fixes the language to JAVADOC; callers give only type, position, text and origin.
		super(ELanguage.JAVADOC, type, offset, lineNumber, text, originId);
	}
}
