package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#DELPHI}. */
public class DelphiToken extends TokenBase {

	/** Constructor. */
	public DelphiToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The language is fixed to Delphi here, so callers give only type, position, text and
		// origin.
		super(ELanguage.DELPHI, type, offset, lineNumber, text, originId);
	}
}
