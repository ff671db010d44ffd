package eu.galriro.check.abap;

import java.util.List;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Base class of checks on CALL statements (CALL TRANSACTION, CALL FUNCTION, ...). Subclasses select the kind of CALL
 * by the type of its second token and process each such statement, which is available through
 * {@link #getCallStatement()} while it is processed.
 */
public abstract class CallStatementCheckBase extends CheckImplementationBase {

	/** The CALL statement being processed. */
	private ShallowEntity callStatement;

	/** The tokens of the CALL statement being processed. */
	private List<IToken> callStatementTokens;

	@Override
	public void execute() throws CheckException {
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT)) {
			List<IToken> tokens = statement.ownStartTokens();
			// The size check guards get(1). CALL is matched ignoring case, so "CALL" and "call"
			// both count.
			if (tokens.size() > 1 && tokens.getFirst().getText().equalsIgnoreCase("call")
					&& isTargetedCallStatement(tokens.get(1).getType())) {
				// Both fields are set before processing, so the getters describe the current
				// statement; after execute they still hold the last one.
				callStatement = statement;
				callStatementTokens = tokens;
				processCallStatement();
			}
		}
	}

	/** Returns whether CALL statements whose second token has the given type are processed. */
	protected abstract boolean isTargetedCallStatement(ETokenType typeOfsecondToken);

	/** Processes the current CALL statement. */
	protected abstract void processCallStatement() throws CheckException;

	/** Returns the CALL statement being processed. */
	protected ShallowEntity getCallStatement() {
		return callStatement;
	}

	/** Returns the tokens of the CALL statement being processed, starting with CALL. */
	protected List<IToken> getCallStatmentTokens() {
		return callStatementTokens;
	}
}
