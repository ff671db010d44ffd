package eu.galriro.check.framework.scanner;

import java.util.List;

/** Tells for a language where statements end in a token stream. */
public interface IStatementOracle {

	/** Returns whether the token at the given index ends a statement. */
	boolean isEndOfStatement(List<IToken> tokens, int index);
}
