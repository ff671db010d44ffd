/*
 * Token for ELanguage.IEC61131 text; the constructor fixes its language for TokenBase.
 */
package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#IEC61131}. */
public class Iec61131Token extends TokenBase {

	/** Constructor. */
	public Iec61131Token(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The caller supplies every other field unchanged.
		super(ELanguage.IEC61131, type, offset, lineNumber, text, originId);
	}
}
