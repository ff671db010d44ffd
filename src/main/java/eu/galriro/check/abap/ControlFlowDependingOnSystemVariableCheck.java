package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.markup.MarkupUtils;

/**
 * Checks for control flow that depends on system variables. ABAP provides the
 * <b>sy</b> structure which contains fields that represent various pieces of
 * runtime information. These fields are of elementary type and are initialized
 * by the system. It is suspicious if control flow depends on any of them.
 */
@Check(id = "cqse-control-flow-depending-on-system-variable", languages = {
		ELanguage.ABAP }, parameters = {})
public class ControlFlowDependingOnSystemVariableCheck extends SystemVariablesCheckBase {

	/** Check name */
	static final String CHECK_NAME = "Control flow depending on system variables";

	/**
	 * SY fields to be considered for control flow analysis.
	 */
	@CheckOption(name = "Control flow depending on system variables - relevant system variables", description = "Fields of SY structure to be considered. If empty, all fields are considered.")
	private Set<String> systemFieldsToCheck = CollectionUtils.asHashSet("UNAME", "MANDT", "SYSID", "HOST", "OPSYS", "DBSYS");

	/**
	 * CL_ABAP_CONTEXT_INFO methods to be considered for control flow analysis.
	 */
	@CheckOption(name = "Control flow depending on system variables - relevant context info methods", description = "Static methods of the `CL_ABAP_CONTEXT_INFO` class to be considered. If empty, all methods are considered.")
	private Set<String> abapContextInfoMethodsToCheck = CollectionUtils.asHashSet(
			"GET_USER_TECHNICAL_NAME",
			"GET_USER_FORMATTED_NAME",
			"GET_USER_DESCRIPTION",
			"GET_USER_BUSINESS_PARTNER_ID",
			"GET_USER_ALIAS"
	);

	/**
	 * CL_ABAP_SYST methods to be considered for control flow analysis.
	 */
	@CheckOption(name = "Control flow depending on system variables - relevant system methods", description = "Static methods of the `CL_ABAP_SYST` class to be considered. If empty, all methods are considered.")
	private Set<String> abapSystemMethodsToCheck = CollectionUtils.asHashSet(
			"GET_ALIAS_USER",
			"GET_CLIENT",
			"GET_HOST_NAME",
			"GET_INSTANCE_NAME",
			"GET_USER_NAME"
	);

	/** {@inheritDoc} */
	@Override
	protected Set<String> getSystemFieldsToCheck() {
		return systemFieldsToCheck;
	}

	/** {@inheritDoc} */
	@Override
	protected Set<String> getAbapContextInfoMethodsToCheck() {
		return abapContextInfoMethodsToCheck;
	}

	/** {@inheritDoc} */
	@Override
	protected Set<String> getAbapSystemMethodsToCheck() {
		return abapSystemMethodsToCheck;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Creates a finding if control flow depends on system variables.
	 */
	@Override
    protected void performSystemVariableCheck(List<IToken> tokens, int index) throws CheckException {
        // Usages outside control statements are ignored, so a system variable that is only
        // assigned or passed on gives no finding.
        if (isInControlStatement(tokens, index)) {
            IToken startingToken = tokens.get(index);
            // The text is upper-cased so that, for example, sy-uname and SY-UNAME give the same
            // message.
            super.buildFinding("Control flow depends on system variable `" + startingToken.getText().toUpperCase() + "`",
                    super.buildLocation().forToken(startingToken)).createAndStore();
        }
    }

	/** {@inheritDoc} */
	@Override
	protected void performAbapSystemVariableMethodCheck(List<IToken> tokens, int index) throws CheckException {
		if (isInControlStatement(tokens, index)) {
			IToken startingToken = tokens.get(index);
			// The method name is read two tokens after the class token, which assumes the class
			// name is followed by "=>" and then the method name.
			IToken methodNameToken = tokens.get(index + 2);
			super.buildFinding(
					"Control flow depends on method call "
							+ MarkupUtils.formatAsSourceCode(
							startingToken.getText().toUpperCase()
									+ "=>"
									+ methodNameToken.getText().toUpperCase()
					),
					super.buildLocation().forToken(startingToken)
			).createAndStore();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void performAbapXcoLibraryMethodCheck(List<IToken> tokens, int index) throws CheckException {
		if (isInControlStatement(tokens, index)) {
			IToken startingToken = tokens.get(index);
			// The method name is read four tokens after the starting token, skipping "=>", "SY"
			// and "->"; the message rebuilds that shape as "CLASS=>SY->METHOD".
			IToken methodNameToken = tokens.get(index + 4);
			super.buildFinding(
					"Control flow depends on method call "
							+ MarkupUtils.formatAsSourceCode(
							startingToken.getText().toUpperCase()
									+ "=>SY->"
									+ methodNameToken.getText().toUpperCase()
					),
					super.buildLocation().forToken(startingToken)
			).createAndStore();
		}
	}

}
