package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#COBOL}. */
public class CobolToken extends TokenBase {

	/** Constructor. */
	public CobolToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Every token made here is tagged as COBOL; only type, position, text and origin vary.
		super(ELanguage.COBOL, type, offset, lineNumber, text, originId);
	}
}
