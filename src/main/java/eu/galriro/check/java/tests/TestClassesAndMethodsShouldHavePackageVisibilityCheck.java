package eu.galriro.check.java.tests;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;
import eu.galriro.check.framework.util.JavaLanguageFeatureParser;

import java.util.List;
import java.util.Set;

/**
 * Test classes and methods should have package visibility
 */
@Check(id = "java:S5786", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class TestClassesAndMethodsShouldHavePackageVisibilityCheck extends CheckImplementationBase {

	/** org.junit.Test */
	private static final String JUNIT4_ANNOTATION = "org.junit.Test";

	/**
	 * An exception to the rule is that @Override annotated methods can have public
	 * visibility
	 */
	private static final String OVERRIDE_ANNOTATION = "Override";

	/** Execute check */
	@Override
	public void execute() throws CheckException {

		List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());

		// Without a JUnit 5 import the package-visibility rule does not apply, so the whole file
		// is skipped.
		if (JavaLanguageFeatureParser.hasNoJUnit5Import(ast)) {
			return;
		}

		ShallowEntityTraversalUtils.listEntitiesOfType(ast, EShallowEntityType.TYPE).forEach(this::handleType);
	}

	/** Investigate non-abstract test classes that are not private static */
	private void handleType(ShallowEntity type) {

		// Abstract test classes are skipped, and so are classes that are both private and static.
		// Here hasVisibility only checks whether a token is present, so it also works for STATIC.
		if (!JavaLanguageFeatureParser.isTestClass(type) //
				|| CLikeLanguageFeatureParserBase.isAbstract(type) //
				|| hasVisibility(type, ETokenType.PRIVATE) && hasVisibility(type, ETokenType.STATIC)) {
			return;
		}

		// Methods are checked even when the class itself is not reported.
		type.getChildren() //
				.stream() //
				.filter(child -> child.getType() == EShallowEntityType.METHOD) //
				.toList() //
				.forEach(this::handleMethod);

		// && binds tighter than ||. A public class is reported only when no child is public, while
		// a private or protected class is always reported.
		if (hasVisibility(type, ETokenType.PUBLIC) && hasNoPublicChildren(type) //
				|| hasVisibility(type, ETokenType.PRIVATE) //
				|| hasVisibility(type, ETokenType.PROTECTED)) {

			buildFinding(createMessage(type), //
					buildLocation().forEntityFirstLine(type)).createAndStore();
		}
	}

	/** Report public or protected test methods that are neither JUnit 4 tests nor overrides */
	private void handleMethod(ShallowEntity method) {

		// Methods without a test annotation are ignored, so public helper methods are not
		// reported.
		if (CLikeLanguageFeatureParserBase.getAnnotations(method) //
				.stream() //
				.noneMatch(JavaLanguageFeatureParser::isTestAnnotation)) {
			return;
		}

		// JUnit 4 tests need public visibility, and overrides cannot narrow their visibility, so
		// neither is reported.
		if (CLikeLanguageFeatureParserBase.hasAnnotation(method, Set.of(JUNIT4_ANNOTATION, OVERRIDE_ANNOTATION))) {
			return;
		}

		if (hasVisibility(method, ETokenType.PUBLIC) //
				|| hasVisibility(method, ETokenType.PROTECTED)) {

			buildFinding(createMessage(method), //
					buildLocation().forEntityFirstLine(method)).createAndStore();
		}
	}

	/** Returns true if no public children are present */
	private static boolean hasNoPublicChildren(ShallowEntity entity) {
		return entity.getChildren().stream().noneMatch(child -> hasVisibility(child, ETokenType.PUBLIC));
	}

	/** Returns true if the entity's own start tokens contain the given token type */
	private static boolean hasVisibility(ShallowEntity type, ETokenType visibility) {
		// Only the entity's own start tokens are checked, so modifiers of nested members do not
		// count.
		return TokenStreamUtils.contains(type.ownStartTokens(), visibility);
	}

	/** Create entity specific message */
	private static String createMessage(ShallowEntity entity) {
		return "`%s` should have package visibility".formatted(entity.getName());
	}
}
