package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#ABAP_CDS}. */
public class AbapCdsToken extends TokenBase {

	/** Constructor. */
	public AbapCdsToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Fixes the language to ABAP CDS; all other values are passed through.
		super(ELanguage.ABAP_CDS, type, offset, lineNumber, text, originId);
	}
}
