package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#XTEND}. */
public class XtendToken extends TokenBase {

	/** Constructor. */
	public XtendToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Every token of this class carries the language XTEND.
		super(ELanguage.XTEND, type, offset, lineNumber, text, originId);
	}
}
