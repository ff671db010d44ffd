package eu.galriro.check.framework.scanner;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Statement oracle for languages whose statements end at tokens of a fixed set of types. */
public class StatementOracle implements IStatementOracle {

	/** The token types that end a statement. */
	private final Set<ETokenType> delimiters;

	/** Constructor. */
	public StatementOracle(Set<ETokenType> delimiters) {
		// EnumSet.copyOf rejects an empty collection that is not an EnumSet, hence the separate
		// empty case. The copy also keeps later changes to the caller's set out.
		this.delimiters = delimiters.isEmpty() ? EnumSet.noneOf(ETokenType.class) : EnumSet.copyOf(delimiters);
	}

	@Override
	public boolean isEndOfStatement(List<IToken> tokens, int index) {
		return delimiters.contains(tokens.get(index).getType());
	}
}
