/*
 * Supplies the configured field and method sets that SystemVariablesCheckBase turns into
 * case-insensitive regex alternations during initialize, and reports each match its execute loop
 * finds. For every SY- variable, CL_ABAP_CONTEXT_INFO or CL_ABAP_SYST static call, and
 * XCO_CP=>SY->USER call, one finding is stored at the variable or class token. When
 * ignoreControlStatements is set, matches inside branching conditions are skipped instead.
 */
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
 * Reports usages of system variables from SY-*, of static methods of
 * CL_ABAP_CONTEXT_INFO or CL_ABAP_SYST, and of the XCO library call
 * XCO_CP=>SY->USER, limited to the configured fields and methods.
 */
@Check(id = "cqse-usage-of-system-variables", languages=ELanguage.ABAP, parameters = {})
public class UsageOfSystemVariablesCheck extends SystemVariablesCheckBase {

	/** {@ConQAT.Doc} */
	static final String CHECK_NAME = "Usage of system variables";
	
	/** {@ConQAT.Doc} */
	@CheckOption(name = CHECK_NAME + " - relevant system variables",
		description = "Fields of SY structure to be considered. If empty, all fields are considered.")
	private Set<String> systemFieldsToCheck = CollectionUtils.asHashSet("UNAME", "SYSID");

	/** {@ConQAT.Doc} */
	@CheckOption(name = CHECK_NAME + " - relevant context info methods",
			description = "Static methods of the `" + "CL_ABAP_CONTEXT_INFO" + "` class to be considered. If empty, all methods are considered.")
	private Set<String> abapContextInfoMethodsToCheck = CollectionUtils.asHashSet("GET_USER_TECHNICAL_NAME",
			"GET_USER_FORMATTED_NAME", "GET_USER_DESCRIPTION", "GET_USER_BUSINESS_PARTNER_ID", "GET_USER_ALIAS");

	/** {@ConQAT.Doc} */
	@CheckOption(name = CHECK_NAME + " - relevant system methods",
			description = "Static methods of the `" + "CL_ABAP_SYST" + "` class to be considered. If empty, all methods are considered.")
	private Set<String> abapSystemMethodsToCheck = CollectionUtils.asHashSet("GET_ALIAS_USER",
			"GET_CLIENT", "GET_HOST_NAME", "GET_INSTANCE_NAME", "GET_USER_NAME");

	/** {@ConQAT.Doc} */
	@CheckOption(name = CHECK_NAME + " - ignore control statements",
			description = "If true, control statements are ignored (when checked with "
					+ "Control flow depending on system variables" + ").")
	private boolean ignoreControlStatements = true;

	/** {@inheritDoc} */
	@Override
	protected Set<String> getSystemFieldsToCheck() {
		// The base strips a leading "SY-" from each entry and joins the rest with "|", so the
		// defaults give sy-(UNAME|SYSID) in hash-set order. An empty set keeps the broad default
		// of sy- followed by two to five letters.
		return systemFieldsToCheck;
	}

	/** {@inheritDoc} */
	@Override
	protected Set<String> getAbapContextInfoMethodsToCheck() {
		// An empty set keeps the base default, which accepts any method name of 14 to 30 letters
		// or underscores.
		return abapContextInfoMethodsToCheck;
	}

	/** {@inheritDoc} */
	@Override
	protected Set<String> getAbapSystemMethodsToCheck() {
		// An empty set keeps the base default, which accepts any method name of 10 to 30 letters
		// or underscores.
		return abapSystemMethodsToCheck;
	}

	/** {@inheritDoc} */
	@Override
	protected void performSystemVariableCheck(List<IToken> tokens, int index) throws CheckException {
		// The backward scan marks the token as in a condition if IF, ELSEIF, CASE, WHEN, WHILE or
		// SWITCH appears before a DOT or THEN, and returns false as soon as a VALUE token is seen.
		// In "IF sy-uname = 'X'." it meets IF and then the previous DOT, so no finding is stored.
		if (ignoreControlStatements && isInControlStatement(tokens, index)) {
			return;
		}

		IToken token = tokens.get(index);
		// Upper-casing makes sy-uname and SY-UNAME produce the same message.
		buildFinding("Usage of system variable " + MarkupUtils.formatAsSourceCode(token.getText().toUpperCase()),
				buildLocation().forToken(token)).createAndStore();
	}

	/** {@inheritDoc} */
	@Override
	protected void performAbapSystemVariableMethodCheck(List<IToken> tokens, int index) throws CheckException {
		if (ignoreControlStatements && isInControlStatement(tokens, index)) {
			return;
		}

		IToken classToken = tokens.get(index);
		// The base already matched IDENTIFIER => IDENTIFIER ( ), so index + 2 is always the method
		// name.
		IToken methodToken = tokens.get(index + 2);

		buildFinding("Usage of method " + MarkupUtils.formatAsSourceCode(methodToken.getText().toUpperCase())
				+ " from " + MarkupUtils.formatAsSourceCode(classToken.getText().toUpperCase()),
				buildLocation().forToken(classToken)).createAndStore();
	}

	/** {@inheritDoc} */
	@Override
	protected void performAbapXcoLibraryMethodCheck(List<IToken> tokens, int index) throws CheckException {
		if (ignoreControlStatements && isInControlStatement(tokens, index)) {
			return;
		}

		IToken classToken = tokens.get(index);
		// The XCO sequence is IDENTIFIER => IDENTIFIER ->, and the base has already checked that
		// index + 4 matches USER.
		IToken methodToken = tokens.get(index + 4);

		// The base requires the instance token to match sy, so the fixed "=>SY->" text is
		// accurate. For example, xco_cp=>sy->user is reported as XCO_CP=>SY->USER.
		buildFinding("Usage of method call "
						+ MarkupUtils.formatAsSourceCode(classToken.getText().toUpperCase() + "=>SY->"
								+ methodToken.getText().toUpperCase()),
						buildLocation().forToken(classToken)).createAndStore();
	}
}
