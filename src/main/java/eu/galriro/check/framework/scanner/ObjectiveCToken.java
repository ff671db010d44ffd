/*
 * Token for Objective-C code: the language is fixed, and every other value goes to TokenBase.
 */
package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#OBJECTIVE_C}. */
public class ObjectiveCToken extends TokenBase {

	/** Constructor. */
	public ObjectiveCToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The caller's values reach TokenBase unchanged.
		super(ELanguage.OBJECTIVE_C, type, offset, lineNumber, text, originId);
	}
}
