package eu.galriro.check.abap;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Subclasses supply regular expressions for alternative authority checks through
 * getAlternativeAuthorityChecksOption.
 */
public abstract class MissingAuthorityCheckInObjectBase extends CheckImplementationBase {

	private static final Set<String> ABAP_CONDITIONAL_STATEMENT_SUBTYPES = Set.of("if", "elseif", "else");

	/**
	 * Statement subtypes that are commonly used at the beginning of an object and are skipped when looking for the
	 * first statement.
	 */
	private static final Set<String> DECLARATIVE_STATEMENT_SUBTYPE_NAMES = Set.of("data", "constant", "statics",
			"tables", "nodes", "types", "field-symbols", "selection-screen", "controls", "infotypes", "empty statement",
			"try");

	/** Returns set of alternative authority checks. */
	protected abstract Set<String> getAlternativeAuthorityChecksOption();

	/**
	 * Returns whether the given entity starts with an authority check.
	 *
	 * @throws CheckException
	 *             if the start tokens of a statement cannot be normalized.
	 */
	protected boolean isStartingWithAuthorityCheck(ShallowEntity entity) throws CheckException {
		ShallowEntity firstStatement = getFirstNonDeclarativeStatement(entity);
		if (firstStatement == null) {
			return false;
		}

		// An IF counts through its condition or through checks in every branch.
		if (firstStatement.getSubtype().equals("if")) {
			// If the first statement is an IF statement, the authority check may appear in its condition (start
			// tokens). Otherwise, the authority checks must happen in all branches of that if statement.
			return startTokensContainAlternativeAuthorityCheck(firstStatement)
					|| allBranchesOfIfStatementHaveAuthorityCheck(firstStatement);
		}

		// Subtype of the ABAP AUTHORITY-CHECK statement.
		if(isStandardAuthorityCheck(firstStatement)) return true;

		return startTokensContainAlternativeAuthorityCheck(firstStatement);
	}

	/**
	 * Method returns if the first entity contains alternative authority checks
	 * 
	 * @param statement
	 *            ShallowEntity normalized
	 * @return {@link Boolean} true if yes otherwise false
	 * @throws CheckException
	 */
	private boolean startTokensContainAlternativeAuthorityCheck(ShallowEntity statement) throws CheckException {
		String statementText = AbapCheckUtils.getNormalizedStartTokensText(statement, context);
		// The (?i) prefix makes matching case-insensitive. matches needs the whole normalized text
		// to match, so patterns usually need surrounding wildcards.
		return getAlternativeAuthorityChecksOption().stream().anyMatch(s -> statementText.matches("(?i)" + s));
	}

	/**
	 * Method returns if all branches of statement have an authority check
	 * 
	 * @param entity
	 *            ShallowEntity of if statement
	 * @return {@link Boolean} true all branches of statement have an authority check
	 * @throws CheckException
	 */
	private boolean allBranchesOfIfStatementHaveAuthorityCheck(ShallowEntity entity) throws CheckException {
		// Walks the IF, ELSEIF and ELSE siblings in order and recurses into each branch. The loop
		// ends at the first sibling that is not a branch.
		while (entity != null && ABAP_CONDITIONAL_STATEMENT_SUBTYPES.contains(entity.getSubtype())) {
			if (!isStartingWithAuthorityCheck(entity)) {
				// don't need to check the other branches
				return false;
			}
			if (entity.getSubtype().equals("else")) {
				// we don't need to check the subsequent branches as well
				return true;
			}
			entity = ShallowEntityTraversalUtils.getSubsequentSiblingEntity(entity);
		}

		// if there is no else branch, not all cases are covered
		return false;
	}

	/**
	 * Method returns if the first statement is a standard authority check
	 * 
	 * @param firstStatement
	 *            ShallowEntity
	 * @return {@link Boolean} true if yes otherwise false
	 */
	protected boolean isStandardAuthorityCheck(ShallowEntity firstStatement) {
		return firstStatement.getSubtype().equals("authority-check"); 
	}
	
	/** Returns the first normal (non-declarative) statement within the given entity. */
	private static ShallowEntity getFirstNonDeclarativeStatement(ShallowEntity entity) {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.selectEntities(entity.getChildren(),
				nestedEntity -> nestedEntity.getType() == EShallowEntityType.STATEMENT
						&& !DECLARATIVE_STATEMENT_SUBTYPE_NAMES.contains(nestedEntity.getSubtype()));

		// Statements like CLEAR a or a = 1 before the check do not hide it.
		statements = removeTrivialAssignmentsAtStart(statements);

		if (statements.isEmpty()) {
			return null;
		}
		return statements.get(0);
	}

	/**
	 * Removes trivial assignments/clears at the start of the statements, e.g. `CLEAR a`.
	 */
	private static List<ShallowEntity> removeTrivialAssignmentsAtStart(Collection<ShallowEntity> statements) {
		// Only the leading run is removed; the first non-trivial statement stops the scan.
		List<ShallowEntity> result = new ArrayList<>(statements);
		for (ShallowEntity statement : statements) {
			if (isTrivialAssignmentOrClear(statement.ownStartTokens())) {
				result.remove(statement);
			} else {
				return result;
			}
		}

		return result;
	}

	/** Returns, if the given tokens look like a simple static assignment or clear statement. */
	private static boolean isTrivialAssignmentOrClear(List<IToken> tokens) {
		// The counts include the closing period: "CLEAR a." has three tokens and "a = 1." has
		// four. && binds tighter than ||, so each size goes with its own prefix.
		return tokens.size() == 3
				&& TokenStreamUtils.startsWith(tokens, new ETokenType[] { ETokenType.CLEAR, ETokenType.IDENTIFIER })
				|| tokens.size() == 4
						&& TokenStreamUtils.startsWith(tokens, new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.EQ });
	}
}
