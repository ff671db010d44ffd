package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#C}. */
public class CToken extends TokenBase {

	/** Constructor. */
	public CToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Every token made here is tagged as C; only type, position, text and origin vary.
		super(ELanguage.C, type, offset, lineNumber, text, originId);
	}
}
