/*
 * Reports Java types whose use of the JUnit 5 `@Nested` annotation does not match their position
 * in JUnit 5 files. The check exits early when `hasNoJUnit5Import` holds for the tree, then hands
 * each type to `handleType`. That method decides whether `@Nested` is required: the type is a
 * non-static, non-abstract test class whose parent is also a test class. It reports a missing
 * annotation on such a type, or a superfluous one on any other type, at the type's first line.
 */
package eu.galriro.check.java.tests;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;
import eu.galriro.check.framework.util.JavaLanguageFeatureParser;

import java.util.List;
import java.util.Set;

/**
 * Annotate JUnit inner test classes with {@code @Nested}
 */
@Check(id = "java:S5790", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AnnotateJUnitInnerTestClassesWithNestedCheck extends CheckImplementationBase {

	/** Simple name of org.junit.jupiter.api.Nested */
	private static final String NESTED_ANNOTATION = "Nested";

	/** Execute check */
	@Override
	public void execute() throws CheckException {

		List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());
		if (JavaLanguageFeatureParser.hasNoJUnit5Import(ast)) {
			return;
		}

		ShallowEntityTraversalUtils.listEntitiesOfType(ast, EShallowEntityType.TYPE).forEach(this::handleType);
	}

	/** Report if the annotation is missing or superfluous */
	private void handleType(ShallowEntity type) {

		// Computed once before the branch because both outcomes depend on it: required-but-absent
		// and present-but-not-required.
		boolean isAnnotatedWithNested = CLikeLanguageFeatureParserBase.hasAnnotation(type, Set.of(NESTED_ANNOTATION));

		// All four conditions must hold for the annotation to be required. For example, a static
		// inner test class fails the third one and falls to the else branch, so `@Nested` on it is
		// reported as superfluous.
		if (JavaLanguageFeatureParser.isTestClass(type) //
				&& parentIsTestClass(type) //
				&& !CLikeLanguageFeatureParserBase.isStatic(type) //
				&& !CLikeLanguageFeatureParserBase.isAbstract(type)) {
			if (!isAnnotatedWithNested) {
				buildFinding(createMessage(type, true), //
						buildLocation().forEntityFirstLine(type)).createAndStore();
			}
		} else if (isAnnotatedWithNested) {
			buildFinding(createMessage(type, false), //
					buildLocation().forEntityFirstLine(type)).createAndStore();
		}
	}

	/** Returns true if the parent is also a test class */
	private static boolean parentIsTestClass(ShallowEntity type) {

		ShallowEntity parent = type.getParent();
		// A type without a parent, such as a top-level class, yields false, so it never requires
		// `@Nested`, and one annotated with it is reported.
		return parent != null && JavaLanguageFeatureParser.isTestClass(parent);
	}

	/** Create problem specific message */
	private static String createMessage(ShallowEntity type, boolean shouldBeAnnotatedWithNested) {

		if (shouldBeAnnotatedWithNested) {
			return "%s should be annotated with `@Nested`".formatted(type.getName());
		}

		return "%s should not be annotated with `@Nested`".formatted(type.getName());
	}
}
