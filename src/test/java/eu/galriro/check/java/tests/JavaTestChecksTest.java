/*
 * Tests the checks on test code and on production code. Each test feeds one source text block,
 * either to findings or to testCodeFindings, and compares the returned "line: message" strings
 * with an expected list. Every sample pairs code that breaks the rule with similar code that keeps
 * it, so each test shows the report and also shows that a near miss stays quiet.
 */
package eu.galriro.check.java.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;

/** Tests the checks on Java test code. */
class JavaTestChecksTest extends CheckTestBase {

	/** Inner test classes need @Nested, static ones must not have it. */
	@Test
	void annotateJUnitInnerTestClassesWithNested() throws CheckException {
		// The findings sit at the class lines (4 and 9), not at the annotation lines. Inner is
		// non-static and has @Nested, so it passes.
		assertEquals(List.of("4: MissingAnnotation should be annotated with `@Nested`",
				"9: StaticNested should not be annotated with `@Nested`"),
				findings(AnnotateJUnitInnerTestClassesWithNestedCheck.class, """
						import org.junit.jupiter.api.Nested;
						import org.junit.jupiter.api.Test;
						class ATest {
							class MissingAnnotation {
								@Test
								void a() {}
							}
							@Nested
							static class StaticNested {
								@Test
								void b() {}
							}
							@Nested
							class Inner {
								@Test
								void c() {}
							}
						}
						"""));
	}

	/** An AssertJ assertion that only sets up context (e.g. a description) is reported. */
	@Test
	void assertJContextSetup() throws CheckException {
		assertEquals(List.of("4: Add an assertion predicate after calling this method"),
				testCodeFindings(AssertJContextSetupCheck.class, """
						import static org.assertj.core.api.Assertions.assertThat;
						class ATest {
							void test(String value) {
								assertThat(value).as("description");
								assertThat(value).as("description").isEqualTo("x");
							}
						}
						"""));
	}

	/** Test framework assertions are reported in production code; Java's assert is not. */
	@Test
	void avoidAssertionsInProductionCode() throws CheckException {
		assertEquals(List.of("6: Remove this assertion from production code.",
				"7: Remove this assertion from production code."),
				findings(AvoidAssertionsInProductionCodeCheck.class, """
						import static org.junit.Assert.assertEquals;
						import org.junit.jupiter.api.Assertions;
						class A {
							void run(int x) {
								assert x > 0;
								assertEquals(1, x);
								Assertions.assertTrue(x > 1);
							}
						}
						"""));
	}

	/** Assertions in a try block whose catch swallows the AssertionError are reported. */
	@Test
	void catchAssertions() throws CheckException {
		assertEquals(List.of("5: Don't throw assertions inside a try-catch catching an AssertionError."),
				findings(CatchAssertionsCheck.class, """
						import static org.junit.jupiter.api.Assertions.assertEquals;
						class ATest {
							void test() {
								try {
									assertEquals(1, compute());
								} catch (AssertionError e) {
									log("failed");
								}
								try {
									assertEquals(2, compute());
								} catch (IllegalStateException e) {
									log("x");
								}
							}
						}
						"""));
	}

	/** Successive assertions on the same subject should be chained. */
	@Test
	void chainedAssertJAssertions() throws CheckException {
		assertEquals(List.of("6: Join these multiple assertions subject to one assertion chain"),
				testCodeFindings(ChainedAssertJAssertionsCheck.class, """
						import static org.assertj.core.api.Assertions.assertThat;
						class ATest {
							@Test
							void test() {
								assertThat(value).isNotNull();
								assertThat(value).startsWith("x");
								assertThat(other).isEqualTo(1);
							}
						}
						"""));
	}

	/** A method with conflicting test annotations is reported. */
	@Test
	void jUnitCompatibleAnnotations() throws CheckException {
		assertEquals(List.of("6: Remove one of the conflicting test annotations from `both`"),
				findings(JUnitCompatibleAnnotationsCheck.class, """
						import org.junit.jupiter.api.Test;
						import org.junit.jupiter.params.ParameterizedTest;
						class ATest {
							@Test
							@ParameterizedTest
							void both(int x) {}
							@Test
							void single() {}
						}
						"""));
	}

	/** Test classes must match the naming pattern. */
	@Test
	void testClassNamingConvention() throws CheckException {
		// No option is given, so the pattern shown in the message is the one applied. FooTests
		// fails it, while BarTest ends in Test and matches.
		assertEquals(List.of("2: The class `FooTests` does not match the pattern `^.*Test$`"),
				findings(TestClassNamingConventionCheck.class, """
						import org.junit.jupiter.api.Test;
						public class FooTests {
							@Test
							void works() {}
						}
						class BarTest {
							@Test
							void works() {}
						}
						"""));
	}

	/** Test methods should have package visibility unless they override. */
	@Test
	void testClassesAndMethodsShouldHavePackageVisibility() throws CheckException {
		// The public and protected test methods are reported. The package-private method is not.
		// overridden is public but carries @Override, so it is also not reported.
		assertEquals(List.of("4: `publicTest` should have package visibility",
				"6: `protectedTest` should have package visibility"),
				findings(TestClassesAndMethodsShouldHavePackageVisibilityCheck.class, """
						import org.junit.jupiter.api.Test;
						class ATest {
							@Test
							public void publicTest() {}
							@Test
							protected void protectedTest() {}
							@Test
							void packageTest() {}
							@Override
							@Test
							public void overridden() {}
						}
						"""));
	}

	/** A test expecting an exception through the annotation while making assertions is reported. */
	@Test
	void avoidExceptionTestingViaJUnitTest() throws CheckException {
		assertEquals(List.of("3: Do not use `expected=IllegalStateException.class` while having assertions in test method"),
				testCodeFindings(AvoidExceptionTestingViaJUnitTestCheck.class, """
						import org.junit.Test;
						class ATest {
							@Test(expected = IllegalStateException.class)
							public void a() {
								assertEquals(1, run());
							}
							@Test(expected = IllegalStateException.class)
							public void b() {
								run();
							}
						}
						"""));
	}
}
