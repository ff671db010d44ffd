package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.java.JavaTypeInfoExtractor;
import eu.galriro.check.framework.util.EJavaTestFramework;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.markup.MarkupUtils;

/**
 * Creates a CQSE Check that finds methods of test classes that are not annotated as test methods.
 * */
@Check(id = "cqse-missing-test-annotation", languages = {
		ELanguage.JAVA }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE }, target = ECheckTarget.TEST_CODE)
public class MissingTestAnnotationCheck extends CheckImplementationBase {

	/** The name of the Check to find not annotated Test methods. */
	private static final String CHECK_NAME = "Annotation in JUnit test class missing";

	/** Collection of test annotation names. */
	private static final Set<String> TEST_ANNOTATION_SIMPLE_NAMES = CollectionUtils.asHashSet(
			"Test", "RepeatedTest", "ParameterizedTest",
			"BeforeEach", "AfterEach", "BeforeAll", "AfterAll", "Before", "After", "BeforeClass", "AfterClass");

	/** List of test annotations with their qualified name. */
	private static final Set<String> TEST_ANNOTATION_QUALIFIED_NAMES = CollectionUtils.asHashSet(
			// JUnit4
			"org.junit.Test",
			// JUnit5
			"org.junit.jupiter.api.Test", "org.junit.jupiter.api.RepeatedTest",
			"org.junit.jupiter.api.BeforeEach", "org.junit.jupiter.api.AfterEach",
			"org.junit.jupiter.api.BeforeAll", "org.junit.jupiter.api.AfterAll",
			// JUnit4
			"org.junit.Before", "org.junit.After", "org.junit.BeforeClass", "org.junit.AfterClass");

	/**
	 * The naming pattern for test classes. Only checks classes which match with this pattern. Use Java regex syntax. The
	 * default pattern looks for the string {@code Test} at the end of class names.
	 */
	@CheckOption(name = CHECK_NAME + ": Test class name pattern", description = "The naming pattern for test classes. Default is \".*Test$\".")
	private String testClassNamePattern = ".*Test$";

	/**
	 * The compiled version of {@code testClassNamePattern}. This is recompiled upon initialization.
	 */
	private Pattern compiledTestClassNamePattern;

	@Override
	public void initialize() throws CheckException {
		// An invalid pattern option throws PatternSyntaxException here, before any file is
		// analysed.
		compiledTestClassNamePattern = Pattern.compile(testClassNamePattern);
	}

	@Override
	public void execute() throws CheckException {

		// Files that import neither JUnit 4 nor JUnit 5 produce no findings.
		if (!hasJUnitImport()) {
			return;
		}

		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.TYPE);

		for (ShallowEntity type : types) {
			// matches() requires the whole name to match. Types without a name are skipped.
			if (type.getName() != null && compiledTestClassNamePattern.matcher(type.getName()).matches()) {
				processEntity(type);
			}
		}
	}

	/** Calls the right Methods to find missing test annotations and create findings for that. */
	private void processEntity(ShallowEntity classEntity) {

		// only consider classes with JUnit 4 or higher tests
		boolean isJUnit4OrHigher = isJUnit4OrHigherTestClass(classEntity);
		// A class with no recognised JUnit-annotated method, such as a JUnit 3 style class, is
		// left alone.
		if (!isJUnit4OrHigher) {
			return;
		}

		for (ShallowEntity child : classEntity.getChildrenOfType(EShallowEntityType.METHOD)) {

			// constructors have the same name as the class, so we don't want to analyze them
			if (isConstructor(classEntity, child)) {
				continue;
			}

			// method has annotation
			if (LanguageFeatureParser.JAVA.isAnnotated(child)) {
				// Any annotation exempts the method, not only JUnit annotations.
				continue;
			}

			// test method is not annotated
			if (isMethodWithTestNamingConventionMissingAnnotation(child)
					|| isPublicNonAbstractNonStaticParameterlessMethod(child)) {
				// A method is reported by either route: its name starts with "test" regardless of
				// visibility, or it is public. In both cases it must be non-abstract, non-static
				// and parameterless.
				createMissingAnnotationFinding(child);
			}
		}
	}

	/** Returns {@code true} if the method is a constructor. */
	private static boolean isConstructor(ShallowEntity classEntity, ShallowEntity child) {
		// A missing class name also counts as a constructor.
		return classEntity.getName() == null
				|| classEntity.getName().equals(child.getName());
	}

	/**
	 * Returns {@code true} if the method matches the test naming convention, but is not annotated.
	 * */
	private static boolean isMethodWithTestNamingConventionMissingAnnotation(ShallowEntity method) {

		String name = method.getName();
		if (name != null && name.startsWith("test")) {
			if (LanguageFeatureParser.JAVA.isAnnotated(method)) {
				return false;
			}
			return isNonAbstractNonStaticParameterlessMethod(method);
		}

		return false;
	}

	/** Returns {@code true} if the class has at least one test annotated method. */
	private static boolean isJUnit4OrHigherTestClass(ShallowEntity classEntity) {
		return classEntity.getChildrenOfType(EShallowEntityType.METHOD).stream()
				.anyMatch(MissingTestAnnotationCheck::isTestAnnotationPresent);
	}

	/** Creating a CQSE Finding for a missing test annotation. */
	private void createMissingAnnotationFinding(ShallowEntity method) {
		// The message differs so that public methods are called out explicitly.
		if (TokenStreamUtils.containsAny(method.ownStartTokens(), ETokenType.PUBLIC)) {
			buildFinding("Method " + MarkupUtils.formatAsSourceCode(method.getName()) + " is `public` but has no JUnit annotation",
					buildLocation().forEntityFirstLine(method)).createAndStore();
		} else {
			buildFinding("Method " + MarkupUtils.formatAsSourceCode(method.getName()) + " has no JUnit annotation",
					buildLocation().forEntityFirstLine(method)).createAndStore();
		}
	}

	/** Returns {@code true} if the method is annotated with a JUnit test annotation. */
	private static boolean isTestAnnotationPresent(ShallowEntity method) {
		List<ShallowEntity> annotations = LanguageFeatureParser.JAVA.getAnnotations(method);
		// Names are compared as written in the source, so both "@Test" and "@org.junit.Test" are
		// recognised.
		return annotations.stream().map(ShallowEntity::getName)
				.anyMatch(MissingTestAnnotationCheck::isTestAnnotationName);
	}

	/** Returns {@code true} if the method is public, non-abstract, non-static, and parameterless. */
	private static boolean isPublicNonAbstractNonStaticParameterlessMethod(ShallowEntity method) {

		if (!TokenStreamUtils.containsAny(method.ownStartTokens(), ETokenType.PUBLIC)) {
			return false;
		}

		return isNonAbstractNonStaticParameterlessMethod(method);
	}

	/** Returns {@code true} if the method is non-abstract, non-static, and parameterless. */
	private static boolean isNonAbstractNonStaticParameterlessMethod(ShallowEntity method) {

		// only regard non-abstract methods
		if (TokenStreamUtils.containsAny(method.ownStartTokens(), ETokenType.ABSTRACT)) {
			return false;
		}

		if (TokenStreamUtils.containsAny(method.ownStartTokens(), ETokenType.STATIC)) {
			return false;
		}

		// The method counts as parameterless when the extractor yields no entries for it.
		return new JavaTypeInfoExtractor().extractFromMethod(method).isEmpty();
	}

	/**
	 * Returns {@code true} if the {@code annotationName} is part of {@link #TEST_ANNOTATION_SIMPLE_NAMES} or
	 * {@link #TEST_ANNOTATION_QUALIFIED_NAMES}
	 */
	private static boolean isTestAnnotationName(String annotationName) {

		return TEST_ANNOTATION_SIMPLE_NAMES.contains(annotationName)
				|| TEST_ANNOTATION_QUALIFIED_NAMES.contains(annotationName);
	}

	/** Returns {@code true} if the ast has a JUNIT Import. */
	private boolean hasJUnitImport() throws CheckException {
		List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());
		Set<EJavaTestFramework> testFrameworkImports = LanguageFeatureParser.JAVA.getTestFrameworkImports(ast)
				.getKeys();
		// Only JUnit 4 and JUnit 5 imports count; other test framework imports do not enable the
		// check.
		return testFrameworkImports.contains(EJavaTestFramework.JUNIT_4)
				|| testFrameworkImports.contains(EJavaTestFramework.JUNIT_5);
	}
}
