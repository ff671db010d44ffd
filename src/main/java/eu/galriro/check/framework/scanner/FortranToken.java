package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#FORTRAN}. */
public class FortranToken extends TokenBase {

	/** Constructor. */
	public FortranToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		super(ELanguage.FORTRAN, type, offset, lineNumber, text, originId);
	}
}
