/*
 * Reports primitive-typed method parameters that carry a `PathVariable` or `RequestParam`
 * annotation with `required` set to false and no `defaultValue`. `execute` splits each method's
 * parameter list into one token list per parameter and passes each list to
 * `checkOptionShouldBeObject`. That method checks the type token first and then reads the
 * arguments of each matching annotation.
 */
package eu.galriro.check.java;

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
import eu.galriro.check.framework.util.JavaLanguageFeatureParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds optional endpoint parameters for which a primitive type is defined instead of an object.
 */
@Check(id = "java:S6814", languages = { ELanguage.JAVA }, parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class OptionalRestParametersShouldBeObjectsCheck extends CheckImplementationBase {

	// Fully qualified annotation names that are passed to the annotation lookup for each
	// parameter.
	private static final Set<String> PATH_VARIABLE_OR_REQUEST_PARAM_ANNOTATION = Set.of(
			"org.springframework.web.bind.annotation.PathVariable",
			"org.springframework.web.bind.annotation.RequestParam");

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {
			List<List<IToken>> methodParameters = LanguageFeatureParser.JAVA.getSplitParameterTokens(
					method);
			methodParameters.forEach(this::checkOptionShouldBeObject);
		}
	}

	/** Adds a finding if the given primitive-typed parameter is optional and has no default. */
	private void checkOptionShouldBeObject(List<IToken> parameterTokens) {
		// The second-to-last token is the type just before the parameter name. A keyword there,
		// such as `int` in `int page`, marks a primitive type, while `Integer page` has an
		// identifier there and is skipped.
		if (parameterTokens.get(parameterTokens.size() - 2).getType()
				.getTokenClass() != ETokenType.ETokenClass.KEYWORD) {
			return;
		}

		List<List<IToken>> annotations = LanguageFeatureParser.JAVA.getMethodParameterAnnotationParameters(
				parameterTokens, PATH_VARIABLE_OR_REQUEST_PARAM_ANNOTATION);
		for (List<IToken> annotation : annotations) {
			// An empty list is an annotation with no arguments, such as a bare `@RequestParam`, so
			// there is nothing to read.
			if (annotation.isEmpty()) {
				continue;
			}

			// `subList` drops the first and last tokens, the parentheses, so `(required = false)`
			// becomes `required = false`; only the two named arguments are extracted.
			Map<String, List<JavaLanguageFeatureParser.ParameterValue>> parameters = LanguageFeatureParser.JAVA.extractAnnotationParameters(
					annotation.subList(1, annotation.size() - 1),
					Set.of("required", "defaultValue"));

			// Each matching annotation on the parameter is tested separately and can add its own
			// finding.
			if (optionalWithoutDefault(parameters)) {
				buildFinding("An optional parameter without a default cannot be a primitive type",
						buildLocation().forTokens(parameterTokens)).createAndStore();
			}
		}
	}

	/** Whether the annotation parameters mark the parameter as not required without a default value. */
	private static boolean optionalWithoutDefault(Map<String, List<JavaLanguageFeatureParser.ParameterValue>> parameters) {
		// True only when `required` is present, its first value is false and `defaultValue` is
		// absent; `required = false, defaultValue = "0"` gives no finding.
		return parameters.get("required") != null && parameters.get("required").getFirst().isFalse() && parameters.get(
				"defaultValue") == null;
	}
}
