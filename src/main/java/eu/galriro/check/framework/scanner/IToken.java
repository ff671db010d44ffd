package eu.galriro.check.framework.scanner;

/**
 * A token: a piece of source text of a {@link ELanguage} with its {@link ETokenType}. Offsets are character indices
 * into the scanned text, starting at 0; the end offset is inclusive. Line numbers start at 0. The origin id names
 * where the text comes from (usually the uniform path, or one of {@link ArtificialTokenOriginIds}). Tokens are
 * immutable.
 */
public interface IToken {

	/** Returns the type of this token. */
	ETokenType getType();

	/** Returns the text of this token as it stands in the source. */
	String getText();

	/** Returns the offset of the first character of this token. */
	int getOffset();

	/** Returns the offset of the last character of this token (inclusive). */
	int getEndOffset();

	/** Returns the 0-based line on which this token starts. */
	int getLineNumber();

	/** Returns the language of this token. */
	ELanguage getLanguage();

	/** Returns the origin id of this token. */
	String getOriginId();

	/** Creates a token of the same language (and class) as this one with the given values. */
	IToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId);
}
