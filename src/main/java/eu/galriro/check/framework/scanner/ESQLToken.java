package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#ESQL}. */
public class ESQLToken extends TokenBase {

	/** Constructor. */
	public ESQLToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The language is fixed to ESQL here, so callers give only type, position, text and
		// origin.
		super(ELanguage.ESQL, type, offset, lineNumber, text, originId);
	}
}
