package eu.galriro.check.framework.scanner;

import java.util.List;

/**
 * Statement oracle for COBOL: a statement ends at a separator period, i.e. a {@link ETokenType#DOT} at the end of
 * the stream or followed by a separate token (a period directly followed by more text is not a separator).
 */
public class CobolStatementOracle implements IStatementOracle {

	@Override
	public boolean isEndOfStatement(List<IToken> tokens, int index) {
		// Only a DOT can end a statement.
		IToken token = tokens.get(index);
		return token.getType() == ETokenType.DOT && isFollowedBySeparateToken(tokens, index);
	}

	/**
	 * Returns whether the token at the index is the last one, or the next token is a line break or does not directly
	 * follow it.
	 */
	static boolean isFollowedBySeparateToken(List<IToken> tokens, int index) {
		// A period that is the last token always ends the statement.
		if (index + 1 >= tokens.size()) {
			return true;
		}
		IToken next = tokens.get(index + 1);
		// A whitespace token, or a gap after the period, makes it a separator; a token directly
		// after it does not.
		return next.getType().getTokenClass() == ETokenType.ETokenClass.WHITESPACE
				|| next.getOffset() > tokens.get(index).getEndOffset() + 1;
	}
}
