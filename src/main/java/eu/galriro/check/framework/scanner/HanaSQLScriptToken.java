/*
 * Holds one SQLScript token; its constructor fixes the language, so callers give only the type,
 * offset, line, text and origin.
 */
package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#SQLSCRIPT}. */
public class HanaSQLScriptToken extends TokenBase {

	/** Constructor. */
	public HanaSQLScriptToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		super(ELanguage.SQLSCRIPT, type, offset, lineNumber, text, originId);
	}
}
