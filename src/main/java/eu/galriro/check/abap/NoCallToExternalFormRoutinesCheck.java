/*
 * Reports ABAP PERFORM statements that call a form routine in another program. execute gathers the
 * statement entities of the syntax tree, passes those with subtype "perform" to processEntity, and
 * processEntity scans each one's own start tokens for the external-call pattern, storing one
 * finding per match.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * Finds calls to external form routines.
 */
@Check(id = "cqse-no-call-to-external-form-routines", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoCallToExternalFormRoutinesCheck extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			// The subtype must equal lowercase "perform" exactly, and a null subtype is skipped
			// because the constant is the receiver.
			if (!"perform".equals(statement.getSubtype())) {
				continue;
			}
			processEntity(statement);
		}
	}

	/** Creates a finding if the PERFORM statement calls a form routine in another program. */
	private void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> entityTokens = entity.ownStartTokens();
		// Matches the token types PERFORM, identifier, IN, PROGRAM in that order; for example,
		// PERFORM sub IN PROGRAM zprog matches.
		if (TokenStreamUtils.containsSequence(entityTokens, 0, entityTokens.size() - 1, ETokenType.PERFORM,
				ETokenType.IDENTIFIER, ETokenType.IN, ETokenType.PROGRAM)) {
			// The finding spans the whole statement entity rather than only its first line.
			buildFinding("External form subroutines should not be called", buildLocation().forEntity(entity))
					.createAndStore();
		}
	}
}
