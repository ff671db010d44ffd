/*
 * Token for ELanguage.NL_REQUIREMENTS; each instance gets that language in TokenBase.
 */
package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#NL_REQUIREMENTS}. */
public class NLRequirementToken extends TokenBase {

	/** Constructor. */
	public NLRequirementToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The caller's other fields pass through unchanged.
		super(ELanguage.NL_REQUIREMENTS, type, offset, lineNumber, text, originId);
	}
}
