package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#GROOVY}. */
public class GroovyToken extends TokenBase {

	/** Constructor. */
	public GroovyToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Fixes the language to GROOVY; callers give only type, position, text and origin.
		super(ELanguage.GROOVY, type, offset, lineNumber, text, originId);
	}
}
