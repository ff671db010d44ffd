/*
 * Token for PowerShell code: the language is fixed, and the rest goes to TokenBase.
 */
package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#POWERSHELL}. */
public class PowershellToken extends TokenBase {

	/** Constructor. */
	public PowershellToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The caller's values pass through unchanged.
		super(ELanguage.POWERSHELL, type, offset, lineNumber, text, originId);
	}
}
