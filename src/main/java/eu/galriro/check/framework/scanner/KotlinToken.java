package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#KOTLIN}. */
public class KotlinToken extends TokenBase {

	/** Constructor. */
	public KotlinToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The language is fixed, so callers pass only the token's own data.
		super(ELanguage.KOTLIN, type, offset, lineNumber, text, originId);
	}
}
