/*
 * C++/CLI token whose data is all handed to the shared TokenBase constructor.
 */
package eu.galriro.check.framework.scanner;

/** A token of {@link ELanguage#CPP_MS_CLI}. */
public class CppMsCliToken extends TokenBase {

	/** Constructor. */
	public CppMsCliToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The language is fixed here; callers supply only the other five values.
		super(ELanguage.CPP_MS_CLI, type, offset, lineNumber, text, originId);
	}
}
