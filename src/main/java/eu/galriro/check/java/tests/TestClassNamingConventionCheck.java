/*
 * Reports test classes whose names do not match a configurable regular expression. initialize
 * compiles the option text into namePattern, which processEntity needs, so initialize must run
 * before execute. execute visits every type entity. processEntity skips types that are not test
 * classes, that have abstract among their own start tokens, or whose preceding sibling entity is
 * named Nested. The remaining names must match the pattern in full, and each mismatch gets a
 * finding on the type's start line.
 */
package eu.galriro.check.java.tests;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.regex.Pattern;

/** Warns if the test class name doesn't respect the given naming convention */
@Check(id = "cqse-test-class-naming-convention", languages = { ELanguage.JAVA }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class TestClassNamingConventionCheck extends CheckImplementationBase {

	/** Name regex for test classes */
	@CheckOption(name = "Test class naming convention: naming pattern", description = "The name of a test class has to match this regular expression.")
	private String nameRegex = "^.*Test$";

	/** Pattern for the name RegEx */
	private Pattern namePattern;

	@Override
	public void initialize() {
		// Pattern.compile throws PatternSyntaxException here if the configured expression is
		// malformed.
		this.namePattern = Pattern.compile(this.nameRegex);
	}

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.TYPE);

		for (ShallowEntity type : types) {
			processEntity(type);
		}
	}

	/** Determines if the entity is a test class and checks its name */
	private void processEntity(ShallowEntity entity) {
		if (LanguageFeatureParser.JAVA.isTestClass(entity) && !isAbstractClass(entity)
				&& !isNestedTestClass(entity)) {

			// matches needs the whole name to match. With the default ^.*Test$, FooTest passes
			// while FooTests and TestFoo are reported. Unnamed entities are skipped.
			if (entity.getName() != null && !namePattern.matcher(entity.getName()).matches()) {
				buildFinding("The class `" + entity.getName() + "` does not match the pattern `" + nameRegex + "`",
						buildLocation().forLine(entity.getStartLine(),
								ECodeViewOption.ETextViewOption.FILTERED_CONTENT))
						.createAndStore();
			}
		}
	}

	private static boolean isNestedTestClass(ShallowEntity entity) {
		// The preceding sibling decides: if its name is Nested, the class counts as nested. The
		// first child of its parent never counts as nested.
		List<ShallowEntity> parentsChildren = entity.getParent()
				.getChildren();

		int indexOfEntityInParentsChildren = parentsChildren.indexOf(entity);

		return indexOfEntityInParentsChildren != 0
				&& "Nested".equals(parentsChildren.get(indexOfEntityInParentsChildren - 1)
						.getName());
	}

	private static boolean isAbstractClass(ShallowEntity entity) {
		// Only the type's own start tokens are searched, so an abstract method inside a concrete
		// class does not make the class count as abstract.
		return TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.ABSTRACT);
	}

}
