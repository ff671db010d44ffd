/*
 * Gathers two lists for the base class: the private non-constructor methods that may be reported,
 * and every place that might call one of them. Definitions are dropped when they carry an excluded
 * annotation or match a serialization hook by name and parameter count. Calls come from three
 * per-statement scans (ordinary call tokens, Xtend identifiers and `::` method references) and two
 * whole-tree scans (JUnitParams `@Parameters` links and string literals inside annotations). The
 * static exclusion sets are filled once in the static block before any instance copies them into
 * the `annotations` option.
 */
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
 * Checks for unused private methods in Java and Xtend
 */
@Check(id = "cqse-avoid-unused-private-methods", languages = { ELanguage.JAVA,
		ELanguage.XTEND }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AvoidUnusedPrivateMethodsCheck extends CLikeAvoidUnusedPrivateMethodsCheckBase {

	/** {@value} */
	public static final String NAME = "Avoid unused private methods in Java";

	// Maps a method name to the parameter counts for which it is exempt, so exemption needs both
	// name and count to match; filled in the static block.
	private static final SetMap<String, Integer> EXCLUDED_METHODS = new SetMap<>();

	// Built as a mutable set because the static block later adds the persistence callback
	// annotations to it before deriving the simple names.
	private static final Set<String> EXCLUDED_ANNOTATIONS_FULL_QUALIFIED_CLASSES = CollectionUtils.asHashSet( //
			"javax.annotations.PostConstruct", //
			"javax.annotations.PreDestroy", //

			"org.junit.jupiter.api.BeforeEach", //
			"org.junit.jupiter.api.BeforeAll", //
			"org.junit.Before", //
			"org.junit.BeforeClass", //
			"org.junit.jupiter.params.provider.MethodSource", //
			"org.junit.jupiter.api.AfterAll", //
			"org.junit.jupiter.api.AfterEach", //
			"org.junit.After", //
			"org.junit.AfterClass" //
	);

	private static final Set<String> JAVA_PERSISTENCE_API_CLASSES = Set.of("PostLoad", "PostPersist", "PostRemove",
			"PostUpdate", "PrePersist", "PreRemove", "PreUpdate");

	private static final String CHECK_OPTION_NAME = "Java annotations for unused private methods";
	private static final String CHECK_OPTION_DESCRIPTION = "A list of annotations that prevents methods from being reported as unused. The annotation used in code needs to "
			+ "match verbatim, so specifying the class name will not prevent findings if the fully qualified class is used in code (and vice versa).";
	// Holds each excluded annotation twice, fully qualified and as its simple name, because
	// annotation names are compared as plain strings.
	private static final Set<String> EXCLUDED_ANNOTATIONS = new HashSet<>();
	private static final String JUNIT_PARAMS_RUNNER = "JUnitParamsRunner";
	private static final String RUN_WITH_ANNOTATION = "RunWith";

	private static final String JUNIT_PARAMS_RUNNER_REFERENCE = "parametersFor";

	private static final String PARAMETERS_ANNOTATION = "Parameters";

	// Starts as a copy of `EXCLUDED_ANNOTATIONS`; the static block has already filled that set by
	// the time an instance is created, so the default is never empty.
	@CheckOption(name = CHECK_OPTION_NAME, description = CHECK_OPTION_DESCRIPTION)
	private Set<String> annotations = new HashSet<>(EXCLUDED_ANNOTATIONS);

	static {
		// Serialization hooks are called reflectively and never from the class's own code, so e.g.
		// `private void readObject(ObjectInputStream in)` is skipped, while a zero-parameter
		// `readObject()` is still checked.
		EXCLUDED_METHODS.add("readObject", 1);
		EXCLUDED_METHODS.add("writeObject", 1);
		EXCLUDED_METHODS.add("readObjectNoData", 0);
		EXCLUDED_METHODS.add("writeReplace", 0);
		EXCLUDED_METHODS.add("readResolve", 0);

		// Adds each callback under both package prefixes, e.g. `PrePersist` becomes
		// `javax.persistence.PrePersist` and `jakarta.persistence.PrePersist`.
		for (String clazz : JAVA_PERSISTENCE_API_CLASSES) {
			EXCLUDED_ANNOTATIONS_FULL_QUALIFIED_CLASSES.add("javax.persistence." + clazz);
			EXCLUDED_ANNOTATIONS_FULL_QUALIFIED_CLASSES.add("jakarta.persistence." + clazz);
		}

		for (String className : EXCLUDED_ANNOTATIONS_FULL_QUALIFIED_CLASSES) {
			EXCLUDED_ANNOTATIONS.add(className);
			// Adds the part after the last dot as well, so `org.junit.Before` also contributes
			// `Before` and both `@Before` and `@org.junit.Before` suppress a finding.
			EXCLUDED_ANNOTATIONS.add(StringUtils.getLastPart(className, '.'));
		}
	}

	/** Constructor */
	public AvoidUnusedPrivateMethodsCheck() {
		super(LanguageFeatureParser.JAVA);
	}

	/** {@inheritDoc} */
	@Override
	protected List<MethodDescription> getMethodCalls() throws CheckException {
		List<MethodDescription> methodCalls = new ArrayList<>();

		// Each statement or attribute entity is scanned three ways; the Xtend scan returns nothing
		// for Java tokens, so Java code is covered by the other two.
		for (ShallowEntity methodCallEntity : getUnfilteredStatementAndAttributeEntities()) {
			methodCalls.addAll(extractMethodCallsFromEntity(methodCallEntity, methodCallEntity.includedTokens()));
			methodCalls.addAll(extractXTendMethodCalls(methodCallEntity));
			methodCalls.addAll(extractMethodCallsFromMethodReferences(methodCallEntity));
		}

		// These two scans walk the whole syntax tree once rather than per statement, so they run
		// after the loop.
		methodCalls.addAll(extractJUnitParamsRunnerMethodReferences());
		methodCalls.addAll(extractStringLiteralsFromAnnotations());
		return methodCalls;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Constructors are not returned.
	 */
	@Override
	protected List<MethodDescription> getMethodDefinitionsToCheck() throws CheckException {
		// Matches only methods that are direct children of a type, carry the `private` modifier
		// and are not constructors.
		List<ShallowEntity> methodDefinitions = select("//TYPE/METHOD[not(subtype('constructor'))"
				+ " and modifiers('private')]");
		// Annotation filtering happens on the entities first; the name and parameter-count
		// exclusion can only run after the entities become `MethodDescription`s.
		return CollectionUtils.filter(extractMethodDefinitions(CollectionUtils.filter(methodDefinitions,
				this::isMethodIncluded)), definition -> !EXCLUDED_METHODS.contains(definition.getName(),
						definition.getNumberOfParameters()));
	}

	// Returns false as soon as any annotation name on the method is in `annotations`. Matching is
	// exact, so a configured `Inject` does not cover `@javax.inject.Inject`.
	private boolean isMethodIncluded(ShallowEntity entity) {
		return LanguageFeatureParser.JAVA.getAnnotations(entity).stream().map(ShallowEntity::getName)
				.noneMatch(annotations::contains);
	}

	/** Searches for method reference in the entity and returns a list of MethodDescription */
	private List<MethodDescription> extractMethodCallsFromMethodReferences(ShallowEntity entity) {
		List<MethodDescription> methodCalls = new ArrayList<>();

		List<IToken> tokens = entity.includedTokens();

		// Each hit is the index of a `::` token immediately followed by an identifier, e.g. in
		// `list.forEach(this::log)` the index of `::`, with `log` at the next index.
		List<Integer> methodReferenceIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				ETokenType.DOUBLE_COLON, ETokenType.IDENTIFIER);

		for (int methodReferenceIndex : methodReferenceIndices) {
			String className = getClassName(entity, tokens, methodReferenceIndex);
			String methodName = tokens.get(methodReferenceIndex + 1).getText();
			// A method reference has no argument list, so the parameter count is passed as -1.
			methodCalls.add(new MethodDescription(methodName, className, -1,
					hasVariableLengthArgumentList(tokens, methodReferenceIndex), entity));
		}

		return methodCalls;
	}

	/** Searches for all xtend method and field calls and returns them */
	private static List<MethodDescription> extractXTendMethodCalls(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		if (TokenStreamUtils.getLanguage(tokens) != ELanguage.XTEND) {
			return Collections.emptyList();
		}

		List<MethodDescription> methodCalls = new ArrayList<>();

		// implicit receiver (self) in xtend methods
		String className = getClassName(entity, tokens, 0);
		// Every identifier token in the entity, whether it names a variable, type or method, is
		// recorded as a possible call on the implicit receiver with count -1 and no varargs.
		List<IToken> identifierTokens = tokens.stream().filter(token -> token.getType() == ETokenType.IDENTIFIER)
				.toList();
		for (IToken identifierToken : identifierTokens) {
			String methodName = identifierToken.getText();
			methodCalls.add(new MethodDescription(methodName, className, -1, false, entity));
		}

		return methodCalls;
	}

	/**
	 * Extracts all method references that are used if a test is run with the {@code @RunWith(JUnitParamsRunner.class)}
	 * annotation. The referenced methods are provided by the {@code @Parameters} without parameters or annotation
	 * itself.
	 *
	 * @return the method descriptions that are used inside {@code @RunWith} and {@code @Parameters}
	 * annotations
	 */
	private List<CLikeAvoidUnusedPrivateMethodsCheckBase.MethodDescription> extractJUnitParamsRunnerMethodReferences()
			throws CheckException {
		List<ShallowEntity> classEntities = ShallowEntityTraversalUtils
				.listEntitiesOfType(getAbstractSyntaxTree(), EShallowEntityType.TYPE);

		List<MethodDescription> methodReferences = new ArrayList<>();

		for (ShallowEntity classEntity : classEntities) {
			if (hasJUnitParamsRunnerAnnotation(classEntity)) {

				// Only the class's direct method children are searched, both for `@Parameters` and
				// for the provider method it refers to.
				List<ShallowEntity> methodEntities = classEntity.getChildrenOfType(EShallowEntityType.METHOD);

				for (ShallowEntity methodEntity : methodEntities) {
					Optional<ShallowEntity> parametersAnnotation = LanguageFeatureParser.JAVA
							.getAnnotations(methodEntity)
							.stream()
							.filter(entity -> PARAMETERS_ANNOTATION.equals(entity.getName()))
							.findFirst();

					if (parametersAnnotation.isEmpty()) {
						continue;
					}

					Optional<ShallowEntity> methodReference = getJUnitParamsRunnerMethodReference(
							parametersAnnotation.get(), methodEntity, methodEntities);
					if (methodReference.isEmpty()) {
						continue;
					}

					String methodName = methodReference.get().getName();
					// Class name and argument count are read from the provider method's own tokens
					// starting at index 0, while the test method is kept as the entity of the
					// description.
					String className = getClassName(methodEntity, methodReference.get().includedTokens(), 0);
					int numberOfParameters = getNumberOfParametersForMethodCall(methodReference.get().includedTokens(),
							0);

					methodReferences.add(new MethodDescription(methodName, className, numberOfParameters,
							hasVariableLengthArgumentList(methodReference.get().includedTokens(), 0), methodEntity));

				}
			}
		}

		return methodReferences;
	}

	/**
	 * Returns the {@code JUnitParamsRunner} method reference that is used with the
	 * {@code @Parameters} annotation, if any
	 */
	private static Optional<ShallowEntity> getJUnitParamsRunnerMethodReference(ShallowEntity parametersAnnotation,
			ShallowEntity methodEntity, List<ShallowEntity> methodEntities) {
		Optional<ShallowEntity> methodReference = Optional.empty();

		List<IToken> annotationParameters = TokenStreamUtils.tokensBetweenWithNesting(
				parametersAnnotation.includedTokens(), 0, ETokenType.LPAREN, ETokenType.RPAREN);

		if (annotationParameters.isEmpty()) {
			// A bare `@Parameters` refers to a method named after the test; with test `isAdult`
			// the name `parametersForisAdult` is built, and the case-insensitive comparison also
			// finds `parametersForIsAdult`.
			String searchingMethodName = JUNIT_PARAMS_RUNNER_REFERENCE + methodEntity.getName();

			methodReference = methodEntities.stream()
					.filter(entity -> searchingMethodName.equalsIgnoreCase(entity.getName()))
					.findFirst();
		} else if (annotationParameters.size() == 3) {
			// Three tokens cover the form `method = "provide"`: identifier, `=` and string
			// literal; the quotes are removed from the last one to give `provide`. Any other
			// length leaves the result empty.
			String searchingMethodName = StringUtils.removeDoubleQuotes(annotationParameters.getLast().getText());

			methodReference = methodEntities.stream().filter(entity -> searchingMethodName.equals(entity.getName()))
					.findFirst();
		}

		return methodReference;
	}

	/**
	 * Returns <code>true</code> if an entity is annotated with {@code @RunWith(JUnitParamsRunner.class)}
	 * otherwise <code>false</code>
	 */
	private static boolean hasJUnitParamsRunnerAnnotation(ShallowEntity entity) {
		Optional<ShallowEntity> runWithAnnotation = LanguageFeatureParser.JAVA.getAnnotations(entity).stream()
				.filter(annotation -> RUN_WITH_ANNOTATION.equals(annotation.getName()))
				.findFirst();

		if (runWithAnnotation.isEmpty()) {
			return false;
		}

		List<IToken> runWithAnnotationParameters = TokenStreamUtils.tokensBetweenWithNesting(
				runWithAnnotation.get().includedTokens(), 0, ETokenType.LPAREN, ETokenType.RPAREN);

		// Any token equal to `JUnitParamsRunner` counts, so both `JUnitParamsRunner.class` and a
		// package-qualified class literal match.
		return runWithAnnotationParameters.stream()
				.anyMatch(annotationParameter -> annotationParameter.getText().equals(JUNIT_PARAMS_RUNNER));
	}

	/**
	 * This is a workaround for methods, which are referenced in annotations using String literals.
	 */
	private List<MethodDescription> extractStringLiteralsFromAnnotations() throws CheckException {
		List<ShallowEntity> annotations = ShallowEntityTraversalUtils
				.listEntitiesOfTypesWithSubtypes(getAbstractSyntaxTree(), EnumSet.of(EShallowEntityType.META),
						Set.of("annotation"));
		List<MethodDescription> result = new ArrayList<>();

		for (ShallowEntity annotation : annotations) {
			// Only the annotation's own start tokens are inspected, so each string literal written
			// in the annotation is examined once.
			for (IToken token : annotation.ownStartTokens()) {
				if (token.getType() == ETokenType.STRING_LITERAL) {
					// Removes every double quote, not just the surrounding ones, before parsing
					// the text.
					String text = token.getText().replaceAll("\"", "");
					Optional.ofNullable(extractMethodeDescriptionFromStringLiterals(text, annotation))
							.ifPresent(result::add);
				}
			}
		}
		return result;
	}

	/**
	 * Extracts a {@link MethodDescription} from a raw string literal
	 */
	private static @Nullable MethodDescription extractMethodeDescriptionFromStringLiterals(String text,
			ShallowEntity annotation) {
		String methodeName;
		int numberOfParameters;

		if (text.contains("(") && text.contains(")")) { // string literal contains method name and method parameters
			// With a `#`, the name starts after the first one, e.g. `Util#parse(String, int)`
			// gives start 5 and `(` at 10, so the name is `parse`.
			int idxMethodNameStart = text.contains("#") ? text.indexOf("#") + 1 : 0;
			int idxMethodNameEnd = text.indexOf("(");
			// Returns null when nothing precedes `(`, as in `(x)` where start and end are both 0,
			// when `#` comes after `(`, or when `)` comes before `(`.
			if (idxMethodNameStart >= idxMethodNameEnd || text.indexOf(")") < idxMethodNameEnd) { // avoid StringIndexOutOfBoundsException
				return null;
			}
			methodeName = text.substring(idxMethodNameStart, idxMethodNameEnd);

			// Adjacent parentheses mean zero parameters; otherwise commas between them plus one,
			// so `parse(String, int)` has 1 comma and 2 parameters.
			if (text.indexOf(")") - text.indexOf("(") == 1) {
				numberOfParameters = 0;
			} else {
				// parameters are separated by comma
				numberOfParameters = StringUtils.countCharacter(
						text.substring(text.indexOf("(") + 1, text.indexOf(")")), ',');
				numberOfParameters += 1;
			}

		} else if (text.contains("#")) { // string literal contains method name only
			methodeName = text.substring(text.indexOf("#") + 1);
			numberOfParameters = -1;
		} else {
			methodeName = text;
			numberOfParameters = -1;
		}

		// exclude string literal that are not methods
		if (!methodeName.contains(" ")) {
			// Text containing a space, such as `must not be empty`, is taken to be prose and
			// yields null; otherwise the class name is left empty.
			return new MethodDescription(methodeName, "", numberOfParameters, false, annotation);
		}
		return null;
	}
}
