package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#CPP}. */
public class CPPToken extends TokenBase {

	/** Constructor. */
	public CPPToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Every token made here is tagged as C++; only type, position, text and origin vary.
		super(ELanguage.CPP, type, offset, lineNumber, text, originId);
	}
}
