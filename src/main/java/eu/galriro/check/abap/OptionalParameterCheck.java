/*
 * Reports every parameter of a non-constructor ABAP method declaration that carries an OPTIONAL or
 * DEFAULT modifier. execute selects the matching declaration entities from the syntax tree.
 * processEntity reads typed parameter info from each declaration's tokens and stores one finding
 * per flagged parameter. determineToken picks the token the finding is anchored to.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.markup.MarkupUtils;

@Check(id = "cqse-abap-optional-parameter", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class OptionalParameterCheck extends CheckImplementationBase {

	/**
	 * A DEFAULT modifier counts as optional here, so parameters with a default value are reported
	 * just like those marked OPTIONAL.
	 */
	private static final Set<ETokenType> OPTIONAL_KEYWORDS = new HashSet<>(
			Arrays.asList(ETokenType.OPTIONAL, ETokenType.DEFAULT));

	@Override
	public void execute() throws CheckException {
		// Only METHOD entities of subtype "method declaration" are visited, not implementations.
		// Entities named "constructor" are skipped, so constructor parameters are never reported.
		for (ShallowEntity entity : ShallowEntityTraversalUtils.selectEntities(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				nestedEntity -> EShallowEntityType.METHOD == nestedEntity.getType()
						&& nestedEntity.getSubtype().equals("method declaration")
						&& !"constructor".equals(nestedEntity.getName()))) {
			processEntity(entity);
		}
	}

	private void processEntity(ShallowEntity entity) {
		List<TypedVariable> parameters = LanguageFeatureParser.ABAP.getTypeInfoForMethodParameters(entity,
				entity.includedTokens());
		for (TypedVariable parameter : parameters) {
			// anyMatch stops at the first hit, so a parameter with both OPTIONAL and DEFAULT still
			// yields a single finding.
			if (parameter.getModifiers().stream().map(IToken::getType).anyMatch(OPTIONAL_KEYWORDS::contains)) {
				buildFinding("%s is an optional parameter".formatted(
						MarkupUtils.formatAsSourceCode(parameter.getVariableName())), 
						buildLocation().forToken(determineToken(parameter))).createAndStore();
			}
		}
	}

	private static IToken determineToken(TypedVariable parameter) {
		// Takes the first token in the declaring entity whose normalized text equals the parameter
		// name. If no token matches, orElseThrow raises NoSuchElementException and aborts the
		// check run.
		return parameter.getDeclaringEntity().includedTokens().stream()
				.filter(token -> LanguageFeatureParser.ABAP.normalizeVariable(token.getText())
						.equals(parameter.getVariableName()))
				.findFirst().orElseThrow();
	}
}
