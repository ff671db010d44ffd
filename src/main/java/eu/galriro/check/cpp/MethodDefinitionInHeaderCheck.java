/*
 * Reports top-level functions in header files that are not inline, constexpr or templated, reading
 * them from the filtered preprocessed code view and creating one finding per such function.
 */
package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

/**
 * Methods should not be defined in header files.
 */
@Check(id = "cqse-method-definition-in-header", languages = {ELanguage.CPP, ELanguage.CPP_MS_CLI,
		ELanguage.OBJECTIVE_CPP, ELanguage.OBJECTIVE_C}, parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class MethodDefinitionInHeaderCheck extends HeaderFileCheckBase {

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		// executeHeaderCheck fetches the root entity with this option, so the methods it inspects
		// come from the preprocessed view.
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/** {@inheritDoc} */
	@Override
	public void executeHeaderCheck() throws CheckException {

		// Only direct children of the root are taken, so methods nested inside classes or
		// namespaces are not visited.
		List<ShallowEntity> topLevelMethods = context.getRootEntity(getCodeViewOption())
				.getChildrenOfType(EShallowEntityType.METHOD);
		// Methods whose subtype is not exactly "function" are dropped first; of the rest, an
		// inline, constexpr or templated function yields no finding.
		List<ShallowEntity> wrongFunctions = topLevelMethods.stream()
				.filter(method -> "function".equals(method.getSubtype()))
				.filter(method -> !LanguageFeatureParser.CPP.isInline(method))
				.filter(method -> !LanguageFeatureParser.CPP.isConstExpr(method))
				.filter(method -> !LanguageFeatureParser.CPP.isTemplated(method)).toList();
		for (ShallowEntity entity : wrongFunctions) {
			// The finding spans the whole method entity, not only its first line.
			buildFinding("`" + entity.getName() + "` should not be defined in the header",
					buildLocation().forEntity(entity)).createAndStore();
		}

	}

}
