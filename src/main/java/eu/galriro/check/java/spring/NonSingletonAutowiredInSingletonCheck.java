package eu.galriro.check.java.spring;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckFindingBuilderBase;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;
import eu.galriro.check.java.spring.TypesWithSpringScopeExtractorPhase.SpringScope;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableSet;

/**
 * Detects all auto-wired dependencies of a Singleton bean where the autowired bean is not a Singleton bean itself.
 *
 * Non-Singleton beans can change over time, for example because their scope is "request". Inject a non-Singleton bean
 * into a Singleton bean will result in the Singleton bean keeping the original state of the injected bean, since the
 * dependency is only injected once into the Singleton bean and not every time the dependency changes.
 *
 * This check analyses all Spring Singleton beans for attributes, methods and constructors that are auto-wired or
 * constructed with the intent of dependency injection. If the type of the auto-wired object is not a Singleton bean
 * itself, the check reports a violation.
 *
 * This check relies on all relevant classes being part of the analyzed codebase.
 */
@Check(id = "java:S6832", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, phases = TypesWithSpringScopeExtractorPhase.class)
public class NonSingletonAutowiredInSingletonCheck extends CheckImplementationBase {

	private static final String MESSAGE = "Don't auto-wire this non-Singleton bean into a Singleton bean (%s)";
	/**
	 * Both type patterns put their whole type name, with qualifier and dots, into this one group,
	 * so any free index works as long as all uses agree.
	 */
	private static final int TYPE_GROUP_INDEX = 4;

	/** Pattern to extract the type of an {@link ShallowEntity} of the type attribute. */
	private static final TokenPattern ATTRIBUTE_TYPE_PATTERN = TokenPattern.of()
			.repeated(ETokenType.IDENTIFIER, ETokenType.DOT).group(TYPE_GROUP_INDEX).sequence(ETokenType.IDENTIFIER)
			.group(TYPE_GROUP_INDEX);
	/** Pattern to extract the type of an {@link List<IToken>} representing a parameter */
	private static final TokenPattern PARAMETER_TYPE_PATTERN = TokenPattern.of()
			.optional(LanguageFeatureParser.JAVA.getAnnotationPattern()).repeated(ETokenType.IDENTIFIER, ETokenType.DOT)
			.group(TYPE_GROUP_INDEX).sequence(ETokenType.IDENTIFIER).group(TYPE_GROUP_INDEX);

	private JavaImportSensitiveTypeResolver typeResolver;
	/** Map of classes declared in the parsed file to their scope */
	private Map<String, SpringScope> localSpringTypes;
	private List<ShallowEntity> ast;

	@Override
	public void execute() throws CheckException {
		ShallowEntity rootEntity = context.getRootEntity(getCodeViewOption());
		ast = context.getAbstractSyntaxTree(getCodeViewOption());
		// Files without any Spring import are skipped before the resolver and map are built, so
		// those fields may still hold values from an earlier file.
		if (SpringChecksUtils.containsNoSpringImport(rootEntity)) {
			return;
		}
		typeResolver = new JavaImportSensitiveTypeResolver(rootEntity);
		localSpringTypes = new HashMap<>();

		// This local variable hides the field of the same name; both come from the same call.
		List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(ast, EShallowEntityType.TYPE);
		// Types with equal simple names in one file overwrite each other, so the last one listed
		// wins.
		types.forEach(type -> localSpringTypes.put(type.getName(), SpringChecksUtils.getScopeOfBean(type)));
		for (ShallowEntity type : types) {
			type.getChildren().stream()
					.filter(attribute -> attribute.getType() == EShallowEntityType.ATTRIBUTE)
					.forEach(this::checkAttribute);

			type.getChildren().stream().filter(child -> child.getType() == EShallowEntityType.METHOD)
					.forEach(this::checkMethod);
		}
	}

	/**
	 * Check if an attribute is auto-wired and the type of the attribute is a Singleton.
	 */
	private void checkAttribute(ShallowEntity attribute) {
		if (parentIsNotSingleton(attribute)) {
			return;
		}
		if (!LanguageFeatureParser.JAVA.hasAnnotation(attribute, SpringChecksUtils.INJECTION_ANNOTATIONS)) {
			return;
		}
		checkScopeOfType(extractTypeOfAttribute(attribute), InjectionType.AUTOWIRED_FIELD);
	}

	/**
	 * Check if a method is auto-wired (via annotation or constructor) and the type of the passed parameters are
	 * Singletons.
	 */
	private void checkMethod(ShallowEntity method) {
		if (parentIsNotSingleton(method)) {
			return;
		}
		boolean methodIsAutowired = LanguageFeatureParser.JAVA.hasAnnotation(method,
				SpringChecksUtils.INJECTION_ANNOTATIONS);
		boolean isSetter = LanguageFeatureParser.JAVA.isSetterMethod(method);
		boolean isConstructor = LanguageFeatureParser.JAVA.isConstructorOfType(method.getParent(), method);
		// A constructor with exactly one parameter and no injection annotation is treated as
		// injecting its argument, so its parameter is checked without needing its own annotation.
		boolean isSingleArgumentConstructor = isConstructor && !methodIsAutowired
				&& LanguageFeatureParser.JAVA.getSplitParameterTokens(method).size() == 1;
		if (isSingleArgumentConstructor) {
			// Path for single argument constructors without any annotation
			checkParametersOfMethod(method, true, InjectionType.SINGLE_ARGUMENT_CONSTRUCTOR);
		} else if (isConstructor) {
			// A constructor that is neither annotated nor single-argument passes false here, so
			// only parameters with their own injection annotation are checked.
			checkParametersOfMethod(method, methodIsAutowired, InjectionType.AUTOWIRED_CONSTRUCTOR);
		} else if (isSetter) {
			checkParametersOfMethod(method, methodIsAutowired, InjectionType.AUTOWIRED_SETTER_METHOD);
		}
	}

	/**
	 * Checks the types of the parameters of the provided method depending on if the method is auto-wired and if the
	 * single parameters are annotated with annotations signaling auto-wiring.
	 */
	private void checkParametersOfMethod(ShallowEntity method, boolean methodIsAutowired, InjectionType injectionType) {
		for (List<IToken> parameter : LanguageFeatureParser.JAVA.getSplitParameterTokens(method)) {
			// When the whole method is annotated, every parameter is checked under the injection
			// type given by the caller.
			if (!methodIsAutowired) {
				var parameterIsAutowired = LanguageFeatureParser.JAVA.extractAnnotationsFromParameter(parameter)
						.stream().anyMatch(annotation -> LanguageFeatureParser.JAVA
								.isSpecificAnnotation(annotation, SpringChecksUtils.INJECTION_ANNOTATIONS));
				if (!parameterIsAutowired) {
					continue;
				}
				// Once one parameter is annotated, this reassignment applies to every later
				// parameter of the same method too.
				injectionType = InjectionType.AUTOWIRED_PARAMETER;
			}
			checkScopeOfType(extractTypeOfMethodParameter(parameter), injectionType);
		}
	}

	private static boolean parentIsNotSingleton(ShallowEntity entity) {
		// Top-level entities with no parent are treated as not singleton and are never checked.
		return entity.getParent() == null
				|| SpringChecksUtils.getScopeOfBean(entity.getParent()) != SpringScope.SINGLETON;
	}

	/**
	 * This method extracts the type of a parameter as {@link List<IToken>}.
	 */
	private static List<IToken> extractTypeOfMethodParameter(List<IToken> parameter) {
		TokenPatternMatch match = PARAMETER_TYPE_PATTERN.findFirstMatch(parameter);
		if (match == null) {
			return Collections.emptyList();
		}
		return match.groupTokens(TYPE_GROUP_INDEX);
	}

	/**
	 * This method extracts the type of an attribute as {@link List<IToken>}.
	 */
	private static List<IToken> extractTypeOfAttribute(ShallowEntity attribute) {
		// Only the attribute's own start tokens are searched; the first dotted identifier sequence
		// found is taken as its type.
		TokenPatternMatch match = ATTRIBUTE_TYPE_PATTERN.findFirstMatch(attribute.ownStartTokens());
		if (match == null) {
			return Collections.emptyList();
		}
		return match.groupTokens(TYPE_GROUP_INDEX);
	}

	/**
	 * This method takes an attribute or a parameter type (represented as {@link List<IToken>}) and looks up its
	 * fully qualified name. If found, it compares the scope of that type to the {@link SpringScope#SINGLETON}
	 * singleton scope, and reports a finding if the type is not a singleton.
	 */
	private void checkScopeOfType(List<IToken> type, InjectionType injectionType) {
		// An empty list means no type could be extracted, so nothing is reported.
		if (type.isEmpty()) {
			return;
		}
		String typeText = TokenStreamTextUtils.concatTokenTexts(type);
		// The lookups are tried in order and the first scope found wins: resolved names, an inner
		// class through its outer name, a type in this file, then the current package. A type
		// found nowhere is never reported.
		searchWithFullyQualifiedName(this.typeResolver.getPossibleFullyQualifiedTypeNames(typeText).toSet())
				.or(() -> searchForInnerClass(type))
				.or(() -> searchInSameFile(typeText))
				.or(() -> searchInSamePackage(typeText))
				.filter(scope -> scope != SpringScope.SINGLETON)
				.map(scope -> buildFinding(injectionType.getMessage(), buildLocation().forTokens(type)))
				.ifPresent(CheckFindingBuilderBase::createAndStore);
	}

	private Optional<SpringScope> searchForInnerClass(List<IToken> type) {
		// For "Outer.Inner" the first token is "Outer" and rest is ".Inner", so each possible name
		// of Outer gets ".Inner" appended.
		String first = type.getFirst().getText();
		String rest = TokenStreamTextUtils.concatTokenTexts(type.subList(1, type.size()));
		var fullyQualifiedTypeName = this.typeResolver.getPossibleFullyQualifiedTypeNames(first).toSet().stream()
				.map(f -> f + rest)
				.collect(java.util.stream.Collectors.toUnmodifiableSet());
		return searchWithFullyQualifiedName(CollectionUtils.asUnmodifiable(fullyQualifiedTypeName));
	}

	private Optional<SpringScope> searchWithFullyQualifiedName(UnmodifiableSet<String> fullyQualifiedTypeName) {
		return fullyQualifiedTypeName
				.stream()
				.flatMap(f -> this.context.accessPhaseInvertedResult(TypesWithSpringScopeExtractorPhase.class)
						.apply(f).stream())
				.findFirst()
				.map(TypesWithSpringScopeExtractorPhase.TypeWithSpringScope::getAdditionalInformation);
	}

	private Optional<SpringScope> searchInSameFile(String type) {
		return Optional.ofNullable(localSpringTypes.get(type));
	}

	private Optional<SpringScope> searchInSamePackage(String type) {
		return LanguageFeatureParser.JAVA.getPackageName(ast)
				.map(packageName -> packageName + "." + type)
				.map(s -> searchWithFullyQualifiedName(CollectionUtils.asUnmodifiable(Set.of(s))))
				.orElse(searchWithFullyQualifiedName(CollectionUtils.asUnmodifiable(Set.of(type))));
	}

	/**
	 * Enum of different types of Spring auto-wiring that are analyzed for the purpose of this check.
	 */
	private enum InjectionType {
		AUTOWIRED_FIELD("autowired field"),
		AUTOWIRED_PARAMETER("autowired parameter"),
		AUTOWIRED_SETTER_METHOD("autowired setter method"),
		AUTOWIRED_CONSTRUCTOR("autowired constructor"),
		SINGLE_ARGUMENT_CONSTRUCTOR("single argument constructor");

		private final String stringValue;

		InjectionType(String stringValue) {
			this.stringValue = stringValue;
		}

		private String getMessage() {
			return MESSAGE.formatted(stringValue);
		}
	}

}
