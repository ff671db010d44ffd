package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.markup.MarkupUtils;
import org.conqat.lib.commons.string.StringUtils;

/**
 * This check searches for unit tests that do not appear in the same package as
 * the class they are testing.
 * <p>
 * With this check you can determine the typical pattern of how a unit test class
 * is named (e.g. "SomeClassTest" tests the class "SomeClass"). The name of the
 * class under test (CUT) is extracted from the test class name and compared
 * with the imports in the test class. If one of the imported classes matches
 * the name of the CUT and is located in a different package than the test class
 * itself, a finding is reported at the test class. Additionally, the expected
 * package of the test class is reported.
 */
@Check(id = "cqse-unit-test-package-match", languages = ELanguage.JAVA, //
parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class UnitTestPackageMatchCheck extends CheckImplementationBase {

	/**
	 * The character used as package separator. This is the default character used
	 * in Java for this purpose.
	 */
	private static final char PACKAGE_SEPARATOR = '.';

	/** The name of the group that refers to the name of the tested class */
	private static final String CLASS_NAME_GROUP = "className";

	/**
	 * Regular expression for the suffix of test class names. The part of the test
	 * class name before this suffix is the name of the class under test, e.g. with
	 * suffix "Test", <i>FooBarTest</i> tests <i>FooBar</i>.
	 */
	@CheckOption(name = "Test class name ending", description = "The class name suffix of test classes in form of a regular expression "
			+ "(e.g. \"Test\" or \"Test|IT\")")
	private String testClassNameSuffixPattern = "Test";

	private Pattern testClassNamePattern;

	@Override
	public void initialize() throws CheckException {
		try {
			// The suffix is wrapped in its own group so that an alternation like "Test|IT" applies
			// only to the suffix. The anchors force a whole-name match. E.g. "FooBarTest" gives
			// className "FooBar", and with "Test|IT" "FooIT" gives "Foo".
			testClassNamePattern = Pattern.compile(String.format("^(?<%s>.*)(%s)$", CLASS_NAME_GROUP, testClassNameSuffixPattern));
		} catch (PatternSyntaxException e) {
			// An invalid suffix regex is reported as a CheckException instead of a raw
			// PatternSyntaxException.
			throw new CheckException("Could not translate \"" + testClassNameSuffixPattern
					+ "\" into a valid regular expression", e);
		}
	}

	@Override
	public void execute() throws CheckException {
		// Only top-level classes whose full name matches the suffix pattern are treated as tests.
		// Null names are filtered first because the matcher cannot take null.
		List<ShallowEntity> testClasses = ShallowEntityTraversalUtils.selectEntities(
				context.<ShallowEntity>getAbstractSyntaxTree(getCodeViewOption()),
				nestedEntity -> DocumentRootShallowEntity.isTopLevelEntity(nestedEntity)
								&& EShallowEntityType.TYPE == nestedEntity.getType()
								&& "class".equals(nestedEntity.getSubtype())
								&& nestedEntity.getName() != null
								&& testClassNamePattern.matcher(nestedEntity.getName()).matches());

		for (ShallowEntity testClassUnit : testClasses) {
			checkTestClass(testClassUnit);
		}
	}

    private void checkTestClass(ShallowEntity testClassEntity) throws CheckException {
        // The assertion inside cannot fail here: the name passed the same pattern in execute.
        String expectedNameOfClassUnderTest = getNameOfExpectedClassUnderTest(testClassEntity.getName());
        ShallowEntity packageEntity = getPackageEntity();
        String testClassPackagePrefix = getPackagePrefixFromPackageEntity(packageEntity);
        List<ShallowEntity> importStatements = ShallowEntityTraversalUtils.selectEntities(
                context.<ShallowEntity>getAbstractSyntaxTree(getCodeViewOption()),
                nestedEntity -> DocumentRootShallowEntity.isTopLevelEntity(nestedEntity)
                                && nestedEntity.getType() == EShallowEntityType.META
                                && "import".equals(nestedEntity.getSubtype()));

        for (ShallowEntity importStatement : importStatements) {
            // Only the first import that names the class under test from another package is
            // reported, so there is at most one finding per test class.
            if (isTestClassInWrongPackage(testClassPackagePrefix, expectedNameOfClassUnderTest, importStatement)) {
                createFinding(testClassEntity, getPackageNameFromImportStatement(importStatement));
                break;
            }
        }
	}

	private static String getPackagePrefixFromPackageEntity(ShallowEntity packageEntity) {
		if (packageEntity != null) {
			// The trailing separator makes the comparison in isTestClassInWrongPackage exact, e.g.
			// "com.foo" becomes "com.foo.". Without a package declaration this yields "", which
			// never equals "<pkg>.", so every import of the class under test is reported.
			return packageEntity.getName() + PACKAGE_SEPARATOR;
		}
		return "";
	}

	private static String getPackageNameFromImportStatement(ShallowEntity importStatement) {
		if (importStatement != null) {
			return getPackageOfImportedClass(importStatement.getName());
		}
		return "";
	}

	/** Returns the package part of the given qualified class name. */
	private static String getPackageOfImportedClass(String qualifiedImportClassName) {
		if (qualifiedImportClassName == null || StringUtils.isEmpty(qualifiedImportClassName)) {
			return "";
		}

        // Walks left over segments that start with an uppercase letter, treating them as enclosing
        // classes. E.g. "com.foo.Outer.Inner" first cuts before "Inner", then before "Outer", and
        // stops at "foo", giving "com.foo".
        int packageBoundary = qualifiedImportClassName.lastIndexOf(PACKAGE_SEPARATOR);
        while (packageBoundary > 0) {
            int previousSeparator = qualifiedImportClassName.lastIndexOf(PACKAGE_SEPARATOR, packageBoundary - 1);
            // When no earlier separator exists, previousSeparator is -1 and the first character of
            // the name is tested. If it is uppercase, the boundary becomes -1.
            if (!Character.isUpperCase(qualifiedImportClassName.charAt(previousSeparator + 1))) {
                break;
            }
            packageBoundary = previousSeparator;
        }

        // Covers names without any separator and names whose segments all start uppercase, e.g.
        // "Outer.Inner".
        if (packageBoundary < 0) {
            return "";
        }
        return qualifiedImportClassName.substring(0, packageBoundary);
	}

	/** Creates a finding at the given test class stating the package it should be in. */
    private void createFinding(ShallowEntity testClassEntity, String expectedPackageName) {
        String message = MarkupUtils.formatAsSourceCode(testClassEntity.getName()) + " should be in package "
                + MarkupUtils.formatAsSourceCode(expectedPackageName);
        buildFinding(message,
                buildLocation().forEntityFirstLine(testClassEntity, ECodeViewOption.ETextViewOption.FILTERED_CONTENT))
                .createAndStore();
    }

	/** Returns the {@link ShallowEntity} for the package or <code>null</code>. */
    private ShallowEntity getPackageEntity() throws CheckException {
        // If several package declarations are present, only the first is used.
        List<ShallowEntity> packageDeclarations = ShallowEntityTraversalUtils.selectEntities(
                context.<ShallowEntity>getAbstractSyntaxTree(getCodeViewOption()),
                nestedEntity -> DocumentRootShallowEntity.isTopLevelEntity(nestedEntity)
                                && nestedEntity.getType() == EShallowEntityType.META
                                && "package".equals(nestedEntity.getSubtype()));
        if (!packageDeclarations.isEmpty()) {
            return packageDeclarations.get(0);
        }
        return null;
    }

	/**
	 * Returns true if the import statement imports the class under test from a different
	 * package than the test class itself.
	 */
    private static boolean isTestClassInWrongPackage(String testClassPackagePrefix, String expectedSimpleNameOfClassUnderTest, ShallowEntity importStatement) {
        String qualifiedImportClassName = importStatement.getName();

        // Fast check on class name before comparing packages
        if (!(expectedSimpleNameOfClassUnderTest.equals(StringUtils.getLastPart(qualifiedImportClassName, PACKAGE_SEPARATOR)))) {
            return false;
        }

        String packageOfClassUnderTest = getPackageOfImportedClass(qualifiedImportClassName);
        return !(packageOfClassUnderTest + PACKAGE_SEPARATOR).equals(testClassPackagePrefix);
	}

	/** Returns the name of the expected class under test (CUT) for given <code>testClassName</code> */
    private String getNameOfExpectedClassUnderTest(String testClassName) {
		// there shall be a match, only then this method has been called:
		Matcher testClassNameMatcher = testClassNamePattern.matcher(testClassName);
		// Holds because callers only pass names already matched by the same pattern.
		CCSMAssert.isTrue(testClassNameMatcher.matches(), "Unexpected test class name");

		String className = testClassNameMatcher.group(CLASS_NAME_GROUP);
		CCSMAssert.isNotNull(className, () -> String.format(
				"Could not extract class name out of test class name \"%s\" and pattern \"%s\"",
				testClassName, testClassNameSuffixPattern));
		return className;
	}
}
