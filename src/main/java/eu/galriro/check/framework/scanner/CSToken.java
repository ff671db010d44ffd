package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#CS}. */
public class CSToken extends TokenBase {

	/** Constructor. */
	public CSToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Every token made here is tagged as C#; only type, position, text and origin vary.
		super(ELanguage.CS, type, offset, lineNumber, text, originId);
	}
}
