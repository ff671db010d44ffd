package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#LINE}. */
public class LineToken extends TokenBase {

	/** Constructor. */
	public LineToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The language is fixed here; callers give only type, position and text.
		super(ELanguage.LINE, type, offset, lineNumber, text, originId);
	}
}
