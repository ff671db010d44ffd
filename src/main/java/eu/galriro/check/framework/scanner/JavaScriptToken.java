/*
 * Token whose language is always ELanguage.JAVASCRIPT; the caller supplies all other fields.
 */
package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#JAVASCRIPT}. */
public class JavaScriptToken extends TokenBase {

	/** Constructor. */
	public JavaScriptToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Only the language is fixed here.
		super(ELanguage.JAVASCRIPT, type, offset, lineNumber, text, originId);
	}
}
