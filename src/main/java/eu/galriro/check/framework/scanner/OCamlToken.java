package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#OCAML}. */
public class OCamlToken extends TokenBase {

	/** Constructor. */
	public OCamlToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The language is fixed; callers give only type, position and text.
		super(ELanguage.OCAML, type, offset, lineNumber, text, originId);
	}
}
