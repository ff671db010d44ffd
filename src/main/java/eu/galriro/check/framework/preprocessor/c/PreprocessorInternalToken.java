package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.TokenBase;

/**
 * A marker token that the macro expansion inserts and removes again before it returns its result, so it never
 * appears in preprocessed code. It has no text (so it can neither be a macro name nor add text to a concatenation)
 * and the synthetic type {@link ETokenType#EOF} (so it is no operand of a concatenation); it keeps the position of
 * the token it was created from.
 */
public class PreprocessorInternalToken extends TokenBase {

	/** What a {@link PreprocessorInternalToken} marks. */
	public enum UseCase {

		/** Stands for an empty macro argument that is an operand of "##". */
		EMPTY_MACRO_ARGUMENT_TOKEN,

		/** Stands for a macro invocation that expanded to nothing. */
		EXPANSION_BLOCKER_TOKEN
	}

	/** What this token marks. */
	public final UseCase useCase;

	private PreprocessorInternalToken(IToken token, UseCase useCase) {
		// Language, offset, line number and origin are copied so the marker reports the position
		// of the token it replaces.
		super(token.getLanguage(), ETokenType.EOF, token.getOffset(), token.getLineNumber(), "", token.getOriginId());
		this.useCase = useCase;
	}

	/** Creates a marker for the use case at the position of the given token. */
	public static IToken createFromToken(IToken token, UseCase useCase) {
		// Every call creates a new instance, so two markers are never the same object, even when
		// made from the same token.
		return new PreprocessorInternalToken(token, useCase);
	}
}
