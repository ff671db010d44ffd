package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#DART}. */
public class DartToken extends TokenBase {

	/** Constructor. */
	public DartToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Every token made here is tagged as Dart; only type, position, text and origin vary.
		super(ELanguage.DART, type, offset, lineNumber, text, originId);
	}
}
