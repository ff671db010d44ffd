/*
 * Token for Objective-C++ code: the language is fixed, and every other value goes to TokenBase.
 */
package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#OBJECTIVE_CPP}. */
public class ObjectiveCppToken extends TokenBase {

	/** Constructor. */
	public ObjectiveCppToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The caller's values reach TokenBase unchanged.
		super(ELanguage.OBJECTIVE_CPP, type, offset, lineNumber, text, originId);
	}
}
