package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.abap.FunctionCallInfo;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.conqat.lib.commons.markup.MarkupUtils;

/**
 * Checks for the call of a transaction via the statement "CALL TRANSACTION", whether there is a problem
 * with the preceding authority check.
 */
@Check(id = "cqse-missing-authority-check-for-call-transaction", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class MissingAuthorityCheckForCallTransactionCheck extends CallStatementCheckBase {

	static final String AUTHORITY_CHECK_TCODE = "AUTHORITY_CHECK_TCODE";

	private static final String CHECK_NAME = "Missing authority check at CALL TRANSACTION";

	@CheckOption(name = CHECK_NAME + " - Non-critical transactions", description = "Comma separated list of transaction codes(regular expressions) which are non-critical and thus not require an authority-check.")
	private Set<String> nonCriticalTransactions = Collections.emptySet();

	/** {@inheritDoc} */
	@Override
	protected boolean isTargetedCallStatement(ETokenType typeOfsecondToken) {
		// Only statements whose second token is TRANSACTION are handled, so other CALL forms never
		// reach processCallStatement.
		return typeOfsecondToken == ETokenType.TRANSACTION;
	}

	/** {@inheritDoc} */
	@Override
	protected void processCallStatement() throws CheckException {
		// With the WITH AUTHORITY-CHECK addition the statement performs its own check, so no
		// preceding check is needed and no finding is created.
		if (hasWithAuthorityCheckAddition()) {
			return;
		}

		checkAuthorityCheckBeforeAndCreateFindings();
	}

	/** Checks if the call-statement has "WITH AUTHORITY-CHECK" addition. */
	private boolean hasWithAuthorityCheckAddition() {
		// WITH must be directly followed by AUTHORITY-CHECK; -1 means the sequence does not occur
		// anywhere in the statement.
		return TokenStreamUtils.firstTokenOfTypeSequence(getCallStatmentTokens(), 0,
				new ETokenType[] { ETokenType.WITH, ETokenType.AUTHORITY_CHECK }) != -1;
	}

	/**
	 * Asserts that the corresponding authority-check before call-transaction is effective; i.e. it is for the right
	 * transaction and an error code is set for the exception.
	 */
	private void checkAuthorityCheckBeforeAndCreateFindings() throws CheckException {
		// Index 2 is the operand after CALL TRANSACTION, which may be a character literal or a
		// variable.
		IToken calledTransaction = getCallStatmentTokens().get(2);
		if (isNoncriticalTransaction(calledTransaction)) {
			return;
		}

		ShallowEntity expectedAuthorityCheck = findStatementWhichShouldBeAuthorityCheck();
		// A true result only suppresses the "missing" finding; isAuthorityCheck may already have
		// stored findings about an ineffective check.
		if (isAuthorityCheck(expectedAuthorityCheck, calledTransaction)) {
			return;
		}

		buildFinding("Missing authority check before CALL TRANSACTION",
				buildLocation().forEntity(getCallStatement())).createAndStore();

	}

	/**
	 * Checks if transaction is non-critical and should therefore be ignored by the check.
	 */
	private boolean isNoncriticalTransaction(IToken calledTransaction) {
		// Null when the operand is not a character literal, e.g. a variable, so such calls are
		// never exempt.
		String transactionCode = CheckUtils.getUnquotedTextForCharacterLiteral(calledTransaction);
		if(transactionCode == null) {
			return false;
		}

		// String.matches must match the whole code, not a substring. With the default empty option
		// no transaction is exempt.
		return nonCriticalTransactions.stream().anyMatch(transactionCode::matches);
	}

	/**
	 * Checks if the passed entity is an authority check for the all important transaction, i.e. the one that is called
	 * via call-transaction. Also checks that the authority-check and its error-handling are correct.
	 *
	 */
	private boolean isAuthorityCheck(ShallowEntity entity, IToken calledTransaction) throws CheckException {
		// Null when the call has no preceding statement to inspect.
		if (entity == null) {
			return false;
		}
		Optional<FunctionCallInfo> functionCallInfo = LanguageFeatureParser.ABAP.getFunctionCallInfo(entity);
		if (functionCallInfo.isEmpty()) {
			return false;
		}

		if (!AUTHORITY_CHECK_TCODE.equals(functionCallInfo.get().getFunctionName())) {
			return false;
		}

		// Findings created here do not change the result, because an AUTHORITY_CHECK_TCODE call
		// was found either way.
		createFindingsInCaseOfIneffectiveAuthorityCheck(entity, calledTransaction, functionCallInfo.get());

		return true;
	}

	
	/** Checks whether the passed authorityCheckCallInfo is for the same transaction and has a check on the exception. */
	private void createFindingsInCaseOfIneffectiveAuthorityCheck(ShallowEntity entity, IToken calledTransaction,
			FunctionCallInfo authorityCheckCallInfo) throws CheckException {
		// The parameter is looked up by the name tcode; without it no comparison with the called
		// transaction is possible.
		Optional<IToken> authorizedTransaction = authorityCheckCallInfo.getPassedExportingToken("tcode");
		if (authorizedTransaction.isEmpty()) {
			buildFinding("No transaction code passed to authority check before CALL TRANSACTION",
					buildLocation().forEntity(entity)).createAndStore();
		} else if (!TokenUtils.isEqualTypeAndText(authorizedTransaction.get(), calledTransaction)) {
			// Both type and text must agree, so a literal and a variable with the same text count
			// as different transactions.
			buildFinding("Ineffective authority check before CALL TRANSACTION: Checks for transaction code "
					+ MarkupUtils.escapeMarkdownRelevantSymbols(authorizedTransaction.get().getText()) + " but called is "
					+ MarkupUtils.escapeMarkdownRelevantSymbols(calledTransaction.getText()),
					buildLocation().forToken(authorizedTransaction.get())).createAndStore();
		}

		// This runs independently of the tcode checks, so one authority check can yield two
		// findings.
		if (!authorityCheckCallInfo.isSettingErrorCodeForException("not_ok")) {
			buildFinding("Ineffective authority check before CALL TRANSACTION: No error code set for exception 'not_ok'",
					buildLocation().forEntity(entity)).createAndStore();
		}
	}

	/**
	 * Returns the statement which should be the authority-check for the called transaction.
	 * Considers `if`-conditions which have a condition on `sy-subrc` where the `else`-statement is the `CALL TRANSACTION`.
	 */
	private ShallowEntity findStatementWhichShouldBeAuthorityCheck() throws CheckException {
		ShallowEntity parent = getCallStatement().getParent();
		// CALL TRANSACTION as first statement inside an IF on sy-subrc: the check must come before
		// that IF.
		if (MissingCheckOfSySubrcCheckBase.isConditionalOnSySubrc(parent) && isFirstChildStatement(getCallStatement())) {
			return getPrecedingStatement(parent);
		}
		// First statement of an ELSE branch: the IF of the same chain decides whether sy-subrc is
		// tested.
		if (parent.getType() == EShallowEntityType.STATEMENT && "else".equals(parent.getSubtype())
				&& isFirstChildStatement(getCallStatement())) {
			ShallowEntity ifStatement = findSiblingIfForElse(parent);
			if (MissingCheckOfSySubrcCheckBase.isConditionalOnSySubrc(ifStatement)) {
				return getPrecedingStatement(ifStatement);
			}
		}
		// Default case: the statement directly before the call.
		ShallowEntity precedingEntity = getPrecedingStatement(getCallStatement());
		if (MissingCheckOfSySubrcCheckBase.isConditionalOnSySubrc(precedingEntity)) {
			// Case:
			//
			// IF sy-subrc <> 0.
			// 	CALL TRANSACTION 'YY' AND SKIP FIRST SCREEN.
			// ENDIF.
			//
			// In that case actually the statement before SY-SUBRC should be a check.
			precedingEntity = getPrecedingStatement(precedingEntity);
		}
		return precedingEntity;
	}

	/** Finds the `IF` which corresponds to the passed `ELSE` */
	private static ShallowEntity findSiblingIfForElse(ShallowEntity entity) {
		return ShallowEntityTraversalUtils.getPreviousEntityWithSubtype(entity, new String[] { "if" }).orElse(null);
	}

	/**
	 * Checks if the passed entity is the first child of it's parent, i.e. either the first statement in the procedure
	 * or in the TRY/CATCH/IF/...
	 */
	private static boolean isFirstChildStatement(ShallowEntity entity) {
		if (entity.getParent() == null) {
			return false;
		}

		// DATA statements are ignored, so a declaration before the call does not stop it from
		// counting as first.
		List<ShallowEntity> children = entity.getParent().getChildrenOfType(EShallowEntityType.STATEMENT).stream()
				.filter(childEntity -> !Objects.equals(childEntity.getSubtype(), "data"))
				.toList();
		if (children.isEmpty()) {
			return false;
		}

		// False when the parent has no non-DATA statements.
		return entity.equals(children.getFirst());
	}
	
	/** Looks up the statement within the parent entity which is previous to the passed entity. */
	private static ShallowEntity getPrecedingStatement(ShallowEntity entity) {
		// Requires a parent. Only STATEMENT children count as predecessors.
		List<ShallowEntity> siblings = entity.getParent().getChildrenOfType(EShallowEntityType.STATEMENT);
		int entityIndex = siblings.indexOf(entity);
		// indexOf gives -1 when the entity is not among the statements and 0 when it is first;
		// both yield null.
		if (entityIndex > 0) {
			return siblings.get(entityIndex - 1);
		}
		return null;
	}
}
