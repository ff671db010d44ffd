package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.collections.CollectionUtils;

/**
 * Checks if forbidden type names are used in statements, attributes and method return types.
 * <p>
 * Relies on the cpp-type-info-extractor, which may lead to missing findings in case a type is missed.
 */
@Check(id = "cqse-cpp-forbidden-types", languages = {ELanguage.CPP, ELanguage.CPP_MS_CLI},
		parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION})
public class CppForbiddenTypesCheck extends CheckImplementationBase {

	@CheckOption(name = "Forbidden types",
			description = "The list of types that are forbidden to use.")
	private List<String> forbiddenTypes = new ArrayList<>();

	private final Logger logger = LogManager.getLogger(getClass());

	private final ITypeInfoExtractor cppTypeInfoExtractor = TypeInfoExtractorFactory
			.getTypeInfoExtractor(ELanguage.CPP, null);

	private final ITypeInfoExtractor msCliCppTypeInfoExtractor = TypeInfoExtractorFactory
			.getTypeInfoExtractor(ELanguage.CPP_MS_CLI, null);


	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// With an empty option list no type can match, so the entity walk is skipped altogether
		// and only a log line is written.
		if(forbiddenTypes.isEmpty()) {
			logger.info("An option needs to be configured for {} to produce findings", getClass().getSimpleName());
			return;
		}
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfTypes(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.METHOD, EShallowEntityType.ATTRIBUTE));
		for (ShallowEntity statement : statements) {
			processEntity(statement);
		}
	}

	/** Processes type of statements and attributes as well as return types of methods. */
	private void processEntity(ShallowEntity entity) throws CheckException {
		// The traversal returns only STATEMENT, METHOD and ATTRIBUTE, so the default branch is not
		// reached from execute.
		switch(entity.getType()){
		case METHOD:
			handleMethod(entity);
			break;
		case ATTRIBUTE:
		case STATEMENT:
			handleDeclaringEntity(entity);
			break;
		default:
			break;
		}
	}

	/** Also processes return type and generic types for methods. */
	private void handleMethod(ShallowEntity entity) throws CheckException {
		// The return type goes in as an extra name, because the extractor used below is not relied
		// on to report it for methods.
		String returnTypeName = LanguageFeatureParser.CPP.getReturnType(entity);
		handleDeclaringEntity(entity, returnTypeName);
	}

	/** Use cpp-type-info-extractor to extract declaring types of statements & attributes.
	 *
	 * @param additionalTypeNames
	 * 		Additional types like generic types of return types */
	private void handleDeclaringEntity(ShallowEntity entity, String... additionalTypeNames) throws CheckException {
		// Imported namespaces always come from the FILTERED view, while the entities come from
		// getCodeViewOption(), so matching of unqualified names depends on the namespaces imported
		// at this entity.
		Set<String> importedNamespaces = context.getTypeResolution(ECodeViewOption.FILTERED).getTypeLookup(entity)
				.getImportedNamespaces();

		// Only the CPP and CPP_MS_CLI languages have an extractor here; for any other language
		// only generic and return type names are checked.
		List<TypedVariable> typedVariables = Collections.emptyList();
		if (context.getLanguage() == ELanguage.CPP) {
			typedVariables = this.cppTypeInfoExtractor.extract(entity);
		} else if(context.getLanguage() == ELanguage.CPP_MS_CLI) {
			typedVariables = this.msCliCppTypeInfoExtractor.extract(entity);
		}
		List<String> otherNames = LanguageFeatureParser.CPP.getGenericTypeNames(entity.ownStartTokens());
		// This appends to the list returned by getGenericTypeNames, so that list has to be
		// modifiable.
		otherNames.addAll(Arrays.asList(additionalTypeNames));
		for (String name : reduceToPlainTypeSet(typedVariables, otherNames)) {
			checkTypeName(entity, importedNamespaces, name);
		}
	}

	/** Create finding in case typeName matches an entry in {@link #forbiddenTypes forbiddenTypes} */
	private void checkTypeName(ShallowEntity entity, Set<String> importedNamespaces, String typeName)
			throws CheckException {
		// Each forbidden entry that matches creates its own finding, so one type matching two
		// entries gives two findings on the same line.
		for (String forbiddenTypeName : forbiddenTypes) {
			if (LanguageFeatureParser.CPP.matchesFullQualifiedTypeName(typeName, importedNamespaces,
					forbiddenTypeName)) {
				buildFinding("Type `" + forbiddenTypeName + "` should not be used",
						buildLocation().forEntityFirstLine(entity)).createAndStore();
			}
		}
	}

	/** Unwraps wrapped types
	 *
	 * @param additionalTypeNames
	 * 		type names that are added to the types of the typed variables
	 * @return set of plain types */
	private static Set<String> reduceToPlainTypeSet(List<TypedVariable> typedVariables,
			List<String> additionalTypeNames) {
		List<String> names = CollectionUtils.map(typedVariables, TypedVariable::getTypeNameWithoutGenericTypeParameter);
		names.addAll(additionalTypeNames);
		// Nulls are dropped, as a method with no return type passes null here, and the set merges
		// duplicates, so a type used twice in one entity is reported once.
		return names.stream().filter(Objects::nonNull).map(LanguageFeatureParser.CPP::getPlainTypeName)
				.collect(Collectors.toSet());
	}

}
