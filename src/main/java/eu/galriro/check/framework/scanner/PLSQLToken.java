package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#PLSQL}. */
public class PLSQLToken extends TokenBase {

	/** Constructor. */
	public PLSQLToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The language is fixed; only the token's own data is passed in.
		super(ELanguage.PLSQL, type, offset, lineNumber, text, originId);
	}
}
