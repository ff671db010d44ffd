package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#PYTHON}. */
public class PythonToken extends TokenBase {

	/** Constructor. */
	public PythonToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The language is fixed here, so callers pass only the token data.
		super(ELanguage.PYTHON, type, offset, lineNumber, text, originId);
	}
}
