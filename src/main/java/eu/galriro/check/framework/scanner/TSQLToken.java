package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#TSQL}. */
public class TSQLToken extends TokenBase {

	/** Constructor. */
	public TSQLToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Fixes the language as T-SQL for every token of this class.
		super(ELanguage.TSQL, type, offset, lineNumber, text, originId);
	}
}
