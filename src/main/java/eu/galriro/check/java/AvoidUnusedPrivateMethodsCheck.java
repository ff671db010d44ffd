package eu.galriro.check.java;

import eu.galriro.check.clike.CLikeAvoidUnusedPrivateMethodsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.SetMap;
import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Finds unused private methods.<br/>
 *
 * Excludes methods annotated with annotations from a configurable list, by default lifecycle, JUnit setup/teardown
 * and persistence callback annotations. Also excludes methods that are referenced as a string in annotations.
 * Additionally, {@code readObject}, {@code readObjectNoData}, {@code writeObject}, {@code writeReplace}, and
 * {@code readResolve} methods are always excluded as they are part of the Java Serialization API.
 */
@Check(id = "cqse-avoid-unused-private-methods", languages = {
		ELanguage.JAVA,
		ELanguage.XTEND
}, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AvoidUnusedPrivateMethodsCheck extends CLikeAvoidUnusedPrivateMethodsCheckBase {

	/** Method names with the parameter counts for which they are never reported. */
	private static final SetMap<String, Integer> EXCLUDED_METHODS = new SetMap<>();

	/**
	 * Fully qualified annotation classes whose annotated methods are excluded from the check by default.
	 */
	private static final Set<String> EXCLUDED_ANNOTATIONS_FULL_QUALIFIED_CLASSES = CollectionUtils.asHashSet(
			"javax.annotations.PostConstruct",
			"javax.annotations.PreDestroy",
			"jakarta.annotations.PostConstruct",
			"jakarta.annotations.PreDestroy",
			"org.junit.jupiter.api.BeforeEach",
			"org.junit.jupiter.api.BeforeAll",
			"org.junit.Before",
			"org.junit.BeforeClass",
			"org.junit.jupiter.params.provider.MethodSource",
			"org.junit.jupiter.api.AfterAll",
			"org.junit.jupiter.api.AfterEach",
			"org.junit.After",
			"org.junit.AfterClass"
	);
	
	/** The Java Persistence API entity callback annotations, used on JPA entity classes.*/
	private static final Set<String> JAVA_PERSISTENCE_API_CLASSES = Set.of(
			"PostLoad",
			"PostPersist",
			"PostRemove",
			"PostUpdate",
			"PrePersist",
			"PreRemove",
			"PreUpdate"
	);

	/** The annotations that should be exclude. The list is configurable */
	@CheckOption(name = CHECK_OPTION_NAME, description = CHECK_OPTION_DESCRIPTION)
	private Set<String> annotations = new HashSet<>(EXCLUDED_ANNOTATIONS);

	/** Annotation config name */
	private static final String CHECK_OPTION_NAME = "Java annotations for unused private methods";

	/** Annotation config description */
	private static final String CHECK_OPTION_DESCRIPTION = "A list of annotations that prevents methods from being reported as unused. "
			+ "The annotation used in code needs to match verbatim, so specifying the class name will not prevent findings "
			+ "if the fully qualified class is used in code (and vice versa).";

	/** Default excluded annotations, both fully qualified and as simple class names. */
	private static final Set<String> EXCLUDED_ANNOTATIONS = new HashSet<>();

	/** JUnitParamsRunner class name to search for JUnitParamsRunner annotation */
	private static final String JUNIT_PARAMS_RUNNER = "JUnitParamsRunner";

	/** RunWith class name to search for the annotation which describes the runner of a junit test */
	private static final String RUN_WITH_ANNOTATION = "RunWith";

	/**
	 * Prefix used to automatically find the reference to parameters for JUnitParamsRunner annotated tests
	 */
	private static final String JUNIT_PARAMS_RUNNER_REFERENCE = "parametersFor";

	/** Class name of the parameter annotation used by JUnitParamsRunner */
	private static final String PARAMETERS_ANNOTATION = "Parameters";

	/** Creates the check using the Java language feature parser. */
	public AvoidUnusedPrivateMethodsCheck() {
		// The static block runs before any constructor. So the per-instance copy of the defaults
		// made by the annotations field initializer already holds every default name.
		super(LanguageFeatureParser.JAVA);
	}

	static {
		// Methods from the Serializable-Interface. Should never be flagged.
		EXCLUDED_METHODS.add("readObject", 1);
		EXCLUDED_METHODS.add("writeObject", 1);
		EXCLUDED_METHODS.add("readObjectNoData", 0);
		EXCLUDED_METHODS.add("writeReplace", 0);
		EXCLUDED_METHODS.add("readResolve", 0);

		//Add the JAVA_PERSISTENCE_API_CLASSES in a type-safe way to EXCLUDED_ANNOTATIONS_FULL_QUALIFIED_CLASSES
		for (String clazz: JAVA_PERSISTENCE_API_CLASSES) {
			// The fully qualified set is built with a mutable hash set rather than Set.of because
			// this loop adds to it. It must run before the loop below so that the persistence
			// names also get their simple-name entry.
			EXCLUDED_ANNOTATIONS_FULL_QUALIFIED_CLASSES.add("javax.persistence." + clazz);
			EXCLUDED_ANNOTATIONS_FULL_QUALIFIED_CLASSES.add("jakarta.persistence." + clazz);
		}

		// Add the fully qualified annotation and the last part after the dot to the annotation list.
		for (String className : EXCLUDED_ANNOTATIONS_FULL_QUALIFIED_CLASSES) {
			// Add the fully qualified name of the class.
			EXCLUDED_ANNOTATIONS.add(className);
			// Add the last part after the dot.
			EXCLUDED_ANNOTATIONS.add(StringUtils.getLastPart(className, '.'));
		}
	}

	@Override
	protected List<MethodDescription> getMethodCalls() throws CheckException {
		List<MethodDescription> methodCalls = new ArrayList<>();
		// Each statement or attribute is scanned three ways: plain calls, Xtend identifiers and
		// "::" references. One entity may therefore yield the same call more than once.
		for (ShallowEntity methodCallEntity : getUnfilteredStatementAndAttributeEntities()) {
			// extract the common method calls.
			methodCalls.addAll(extractMethodCallsFromEntity(methodCallEntity, methodCallEntity.includedTokens()));

			// extract the xtend method calls
			methodCalls.addAll(extractXTendMethodCalls(methodCallEntity));

			// extract the java method references
			methodCalls.addAll(extractMethodCallsFromMethodReferences(methodCallEntity));
		}

		// Find every JUnitParamsRunner annotation and extract the related parameters and methods.
		methodCalls.addAll(extractJUnitParamsRunnerMethodReferences());

		// Find every string literals and extract the related methods.
		methodCalls.addAll(extractStringLiteralsFromAnnotations());

		return methodCalls;
	}

	@Override
	protected List<MethodDescription> getMethodDefinitionsToCheck() throws CheckException {

		// Only private, non-constructor methods declared directly in a type are candidates.
		// Methods in nested or local scopes under non-type parents are not checked.
		List<ShallowEntity> methodDefinitions = ShallowEntityTraversalUtils.selectEntities(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				nestedEntity -> nestedEntity.getType() == EShallowEntityType.METHOD
						&& nestedEntity.getParent() != null
						&& nestedEntity.getParent().getType() == EShallowEntityType.TYPE
						&& !nestedEntity.getSubtype().equals("constructor")
						&& TokenStreamUtils.contains(nestedEntity.ownStartTokens(), ETokenType.PRIVATE));

		// Methods carrying any configured annotation are dropped before the serialization names
		// are filtered.
		methodDefinitions = CollectionUtils.filter(methodDefinitions, this::isMethodIncluded);

		// Exclusion needs both the name and the exact parameter count. So readObject with two
		// parameters is still reported.
		return CollectionUtils.filter(extractMethodDefinitions(methodDefinitions),
				definition -> !EXCLUDED_METHODS.contains(definition.getName(),
						definition.getNumberOfParameters()));

	}

	/** Checks that the current method has no annotation that is in the excluded annotation list. */
	private boolean isMethodIncluded(ShallowEntity entity) {
		// Annotation names are compared as written in code against the configured set. No import
		// resolution is done.
		return LanguageFeatureParser.JAVA.getAnnotations(entity).stream()
				.map(ShallowEntity::getName)
				.noneMatch(annotations::contains);
	}

	/** extract the method calls from the java method references */
	private List<MethodDescription> extractMethodCallsFromMethodReferences(ShallowEntity entity) {
		List<MethodDescription> methodCalls = new ArrayList<>();
		List<IToken> tokens = entity.includedTokens();

		// Each hit indexes the "::" token, so the identifier naming the method is at index + 1.
		List<Integer> methodReferenceIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens,
				0, new ETokenType[] { ETokenType.DOUBLE_COLON, ETokenType.IDENTIFIER });

		for (int methodReferenceIndex : methodReferenceIndices) {
			String className = getClassName(entity, tokens, methodReferenceIndex);
			String methodName = tokens.get(methodReferenceIndex + 1).getText();

			// A method reference carries no argument list, so -1 is passed as the parameter count.
			// The class name is resolved from the tokens before the "::".
			methodCalls.add(new MethodDescription(methodName, className,
					-1,
					hasVariableLengthArgumentList(tokens, methodReferenceIndex),
					entity));
		}

		return methodCalls;
	}

	/** extract the xtend method calls */
	private static List<MethodDescription> extractXTendMethodCalls(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();

		// only extract the methode call from xtend code
		if (TokenStreamUtils.getLanguage(tokens) != ELanguage.XTEND) {
			return Collections.emptyList();
		}

		List<MethodDescription> methodCalls = new ArrayList<>();
		String className = getClassName(entity, tokens, 0);

		// XTend refer to every method as identifier. Extract them from the tokens.
		List<IToken> identifierTokens = tokens.stream().filter(token -> token.getType() == ETokenType.IDENTIFIER)
				.toList();

		// add the token identifier to the method calls.
		for (IToken identifierToken : identifierTokens) {
			String methodName = identifierToken.getText();
			methodCalls.add(new MethodDescription(methodName, className, -1, false,
					entity));
		}

		return methodCalls;
	}

	/**
	 * Search for JUnitParamsRunner annotation in class declarations and extract the name of the
	 * parameters method from the annotation of the method or from the method name. Create a method
	 * description for the found method and add it to the list.
	 */
	private List<MethodDescription> extractJUnitParamsRunnerMethodReferences() throws CheckException {
		/*
		 * Collect all classes from the file, check for every class, if the class has a RunWith annotation containing `JUnitParamsRunner`.
		 * For every class with this annotation, collect all methods in the class.
		 * For every method, search for the annotation `@Parameters`. If there is no annotation, skip the method.
		 * If the annotation has no values, search for a method with the name prefix `parametersFor` and the method name.
		 * Otherwise check the annotation value (Normally a string) for the method name and search for a method with that name.
		 * Add the found method references to the result list
		 */

		List<ShallowEntity> classEntities = ShallowEntityTraversalUtils.listEntitiesOfType(this.getAbstractSyntaxTree(), EShallowEntityType.TYPE);

		List<MethodDescription> methodReferences = new ArrayList<>();

		for (ShallowEntity classEntity : classEntities) {
			if (!hasJUnitParamsRunnerAnnotation(classEntity)) {
				continue;
			}
			// Only direct method children of the runner class are considered. Both the test
			// methods and the referenced provider must be declared there.
			List<ShallowEntity> methodEntities = classEntity.getChildrenOfType(EShallowEntityType.METHOD);
			for (ShallowEntity methodEntity : methodEntities) {
				// find the parameter annotation
				Optional<ShallowEntity> parametersAnnotation = LanguageFeatureParser.JAVA.getAnnotations(methodEntity)
						.stream()
						.filter(entity -> PARAMETERS_ANNOTATION.equals(entity.getName()))
						.findFirst();

				if (parametersAnnotation.isEmpty()) {
					continue;
				}

				// get the related method reference from values or from method name
				Optional<ShallowEntity> methodReference = getJUnitParamsRunnerMethodReference(parametersAnnotation.get(), methodEntity, methodEntities);

				if (methodReference.isEmpty()) {
					continue;
				}

				// extract the data from method reference
				String methodName = methodReference.get().getName();
				// The class name and arity come from the provider method's own tokens. This lets
				// the description match that definition.
				String className = getClassName(methodEntity, methodReference.get().includedTokens(), 0);
				int numberOfParameters = getNumberOfParametersForMethodCall(methodReference.get().includedTokens(), 0);

				MethodDescription methodDescription = new MethodDescription(methodName, className, numberOfParameters,
						hasVariableLengthArgumentList(methodReference.get().includedTokens(), 0), methodEntity);

				// The test method, not the annotation, is recorded as the calling entity.
				methodReferences.add(methodDescription);
			}
		}
		return methodReferences;
	}

	/** extract the corresponding method from the method reference or the method name
	 *
	 * @param parametersAnnotation the parameters annotation from the current method
	 * @param methodEntity the current method
	 * @param methodEntities list of methods to possibly refer to
	 * @return the found corresponding method or empty optional
	 */
	private static Optional<ShallowEntity> getJUnitParamsRunnerMethodReference(ShallowEntity parametersAnnotation, ShallowEntity methodEntity, List<ShallowEntity> methodEntities) {
		Optional<ShallowEntity> methodReference = Optional.empty();

		// try to extract the reference from the values
		List<IToken> annotationParameters = TokenStreamUtils.tokensBetweenWithNesting(parametersAnnotation.includedTokens(), 0, ETokenType.LPAREN, ETokenType.RPAREN);
		if (annotationParameters.isEmpty()) {
			// search for method with the parametersFor prefix
			String searchingMethodName = JUNIT_PARAMS_RUNNER_REFERENCE + methodEntity.getName();
			methodReference = methodEntities.stream()
					.filter(entity -> searchingMethodName.equalsIgnoreCase(entity.getName()))
					.findFirst();
		} else if (annotationParameters.size() == 3) {
			// search for method with name inside the parameter
			String searchingMethodName = StringUtils.removeDoubleQuotes(annotationParameters.getLast().getText());
			methodReference = methodEntities.stream()
					.filter(entity -> searchingMethodName.equals(entity.getName()))
					.findFirst();
		}
		return methodReference;
	}

	/** checks whether the current entity has JUnitParamsRunner annotation or not
	 *
	 * @param entity current entity
	 * @return true if the current entity has JUnitParamsRunner annotation, otherwise false
	 */
	private static boolean hasJUnitParamsRunnerAnnotation (ShallowEntity entity) {
		Optional<ShallowEntity> runWithAnnotation = LanguageFeatureParser.JAVA.getAnnotations(entity).stream()
				.filter(annotation -> RUN_WITH_ANNOTATION.equals(annotation.getName())).findFirst();

		// Classes without RunWith are skipped before their parameters are inspected.
		if (runWithAnnotation.isEmpty()) {
			return false;
		}

		// Search for JUnitParamsRunner in the parameters. There can be different positions of the runner within the value list
		List<IToken> runWithAnnotationParameters = TokenStreamUtils.tokensBetweenWithNesting(runWithAnnotation.get().includedTokens(), 0, ETokenType.LPAREN, ETokenType.RPAREN);
		// Any token equal to "JUnitParamsRunner" inside the RunWith parentheses counts. So both
		// "JUnitParamsRunner.class" and a qualified form ending in that name match.
		return runWithAnnotationParameters.stream()
				.anyMatch(annotationParameter -> annotationParameter.getText().equals(JUNIT_PARAMS_RUNNER));
	}

	/**  extracts the MethodDescriptions from the string Literals of the Annotations and store it in an list
	 * @return  Returns list of MethodDescription
	 */
	private List<MethodDescription> extractStringLiteralsFromAnnotations() throws CheckException {
		List<ShallowEntity> annotations = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(this.getAbstractSyntaxTree(), EnumSet.of(EShallowEntityType.META), Set.of("annotation"));
		List<MethodDescription> result = new ArrayList<>();
		for (ShallowEntity annotation : annotations) {
			// Only the annotation's own start tokens are scanned for string literals.
			for (IToken token : annotation.ownStartTokens()) {
				if (token.getType() == ETokenType.STRING_LITERAL) {
					// All double quotes are stripped, so both the bare string and quoted content
					// become the candidate method name. Every string literal in an annotation is
					// tried, not only those of MethodSource.
					String text = token.getText().replaceAll("\"", "");
					Optional.ofNullable(extractMethodeDescriptionFromStringLiterals(text, annotation)).ifPresent(result::add);
				}
			}
		}
		return result;
	}

	/**  extract the method made up of a string literal
	 * @param text the string literal that is a method
	 * @param annotation the ShallowEntity of the Annotation where the String literal is defined.
	 * @return return a Method Description of a string literal that  looks like a method. Null if it could not be interpreted as a method.
	 */
	private static @Nullable MethodDescription extractMethodeDescriptionFromStringLiterals(String text, ShallowEntity annotation){
		String methodeName;
		//Uses a Logic to try to extract  MethodDescription from a StringLiteral. The most Logic is based upon the @MethodSource Annotation
		//and extended a little bit

		// check if the @MethodSource Annotation contains method name plus parameter type
		if (text.contains("(") && text.contains(")"))
		{
			return extractMethodeDescriptionWithParametersFromStringLiterals(text, annotation);
		}

		// check if the @MethodSource Annotation contains method name with fully qualified name
		if (text.contains("#"))
		{
			// Everything after the first "#" is the method name. For "com.x.Util#data" this gives
			// "data", and the class part is ignored.
			methodeName=text.substring(text.indexOf("#")+1);
		}
		else {
			methodeName = text;
		}
		// names with space are not allowed
		if (methodeName.contains(" "))
			{
			return null;
		}
		// A class name of "" and a parameter count of -1 are used because the literal names only a
		// method. Presumably -1 lets the base class match any arity.
		return new MethodDescription(methodeName, "", -1, false, annotation);
	}

	/** extract the MethodDescriptions from the string literals containing the method name plus the parameter types
	 * @param text the string literal that is a method
	 * @param annotation the ShallowEntity of the Annotation where the String literal is defined.
	 * @return the found method description or null in case of wrongly formatted text
	 */
	private static MethodDescription extractMethodeDescriptionWithParametersFromStringLiterals(String text, ShallowEntity annotation) {
		String methodeName;
		int idxMethodNameStart = text.contains("#") ? text.indexOf("#") + 1 : 0;
		int idxMethodNameEnd = text.indexOf("(");
		// An empty name, as in "#(int)" or "(int)", leaves start at or past the opening
		// parenthesis and yields no description.
		if (idxMethodNameStart >= idxMethodNameEnd) {
			return null;
		}

		methodeName = text.substring(idxMethodNameStart, idxMethodNameEnd);
		// names with space are not allowed
		if (methodeName.contains(" "))
		{
			return null;
		}

		int numberOfParameters;
		int idxParameterStart = idxMethodNameEnd + 1;
		int idxParameterEnd = text.indexOf(")");

		// With "foo)(" the closing parenthesis comes before the opening one, so start exceeds end
		// and the text is rejected. For "foo()" start equals end, which means zero parameters.
		if (idxParameterStart > idxParameterEnd) {
			return null;
		}
		if (idxParameterEnd - idxParameterStart == 0) {
			numberOfParameters = 0;
		} else {
			// search for ',' and count them. the parameter count are the count of ',' plus one
			numberOfParameters = StringUtils.countCharacter(text.substring(idxParameterStart, idxParameterEnd), ',') + 1;
		}
		return new MethodDescription(methodeName, "", numberOfParameters, false, annotation);
	}
}
