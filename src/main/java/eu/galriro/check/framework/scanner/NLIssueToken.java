/*
 * Token for ELanguage.NL_ISSUES; the constructor fixes the language and forwards the rest.
 */
package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#NL_ISSUES}. */
public class NLIssueToken extends TokenBase {

	/** Constructor. */
	public NLIssueToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The language is set here, not by callers.
		super(ELanguage.NL_ISSUES, type, offset, lineNumber, text, originId);
	}
}
