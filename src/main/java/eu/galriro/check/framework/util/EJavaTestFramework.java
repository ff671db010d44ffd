package eu.galriro.check.framework.util;

import java.util.Set;

/** Test and assertion frameworks for Java, identified by the packages of their imports. */
public enum EJavaTestFramework {

	/** JUnit 4. */
	JUNIT_4("org.junit.", Set.of("org.junit.Assert", "junit.framework.Assert")),

	/** JUnit 5 (Jupiter). */
	JUNIT_5("org.junit.jupiter.", Set.of("org.junit.jupiter.api.Assertions")),

	/** TestNG. */
	TESTNG("org.testng.", Set.of("org.testng.Assert", "org.testng.AssertJUnit")),

	/** AssertJ. */
	ASSERT_J("org.assertj.", Set.of("org.assertj.core.api.Assertions", "org.assertj.core.api.AssertionsForClassTypes",
			"org.assertj.core.api.AssertionsForInterfaceTypes", "org.assertj.core.api.BDDAssertions",
			"org.assertj.core.api.Java6Assertions", "org.assertj.core.api.Java6BDDAssertions"));

	/**
	 * Names of AssertJ methods that may be chained between an assertion start (e.g. assertThat) and the assertion
	 * without changing the value under test.
	 */
	public static final Set<String> ASSERT_J_VALUE_NEUTRAL_METHODS = Set.of("as", "describedAs", "withFailMessage",
			"overridingErrorMessage", "withRepresentation", "withThreadDumpOnError", "inHexadecimal", "inBinary",
			"usingComparator", "usingDefaultComparator", "usingElementComparator",
			"usingDefaultElementComparator", "usingComparatorForType", "withComparatorsForType");

	/** The package prefix (ending with ".") of the framework's classes. */
	private final String namespacePrefix;

	/** The fully qualified names of the classes with the framework's static assertion methods. */
	private final Set<String> assertionTypes;

	EJavaTestFramework(String namespacePrefix, Set<String> assertionTypes) {
		this.namespacePrefix = namespacePrefix;
		this.assertionTypes = assertionTypes;
	}

	/** Returns the package prefix (ending with ".") of the framework's classes. */
	public String getNamespacePrefix() {
		// "org.junit." is also a prefix of JUnit 5 names, so a Jupiter import matches the prefixes
		// of both JUNIT_4 and JUNIT_5.
		return namespacePrefix;
	}

	/** Returns the fully qualified names of the classes with the framework's static assertion methods. */
	public Set<String> getAssertionTypes() {
		// The set comes from Set.of, so it cannot be modified and holds no null.
		return assertionTypes;
	}
}
