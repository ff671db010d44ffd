package eu.galriro.check.clike;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;

/** Tests the C-like checks on Java code. */
class CLikeChecksTest extends CheckTestBase {

	/** Assignments in if conditions and in the condition part of for loops are reported. */
	@Test
	void badAssignments() throws CheckException {
		assertEquals(List.of("3: Avoid assignments in `if` statements",
				"7: Avoid assignments in condition of `for` statements"), findings(BadAssignmentsCheck.class, """
						class A {
							void m(int a, int b) {
								if (a = b) {
								}
								while (a == b) {
								}
								for (int i = 0; i = 3; i++) {
								}
								for (int i = 0; i < 3; i++) {
								}
							}
						}
						"""));
	}

	/** Lambdas with several statements and lambdas containing lambdas are reported. */
	@Test
	void doNotPutMultipleStatementsInLambda() throws CheckException {
		assertEquals(List.of("3: Do not put more than 1 statements inside a lambda", "8: Avoid nested lambda expression"),
				findings(DoNotPutMultipleStatementsInLambdaCheck.class, """
						class A {
							void m() {
								list.forEach(x -> {
									foo(x);
									bar(x);
								});
								list.forEach(x -> foo(x));
								run(() -> list.forEach(y -> foo(y)));
							}
						}
						"""));
	}

	/** HTML tags in string literals of attributes are reported. */
	@Test
	void htmlInString() throws CheckException {
		// "a < b > c" has no tag name after '<', so it is no HTML tag.
		assertEquals(List.of("2: HTML tag is contained in String"), findings(HtmlInStringCheck.class, """
				class A {
					String html = "<br>Test";
					String text = "a < b > c";
				}
				"""));
	}

	/** An exception created as a statement of its own lacks a throw. */
	@Test
	void missingThrowBeforeNewException() throws CheckException {
		assertEquals(List.of("4: Keyword `throw` is missing before `new IllegalArgumentException`"),
				findings(MissingThrowBeforeNewExceptionCheck.class, """
						class A {
							void m(int a) {
								if (a > 0) {
									new IllegalArgumentException("bad");
								}
								throw new IllegalStateException("x");
							}
						}
						"""));
	}

	/** Bodies without braces are reported unless they are an allowed statement on the same line. */
	@Test
	void selectionAndIterationCompoundBody() throws CheckException {
		assertEquals(List.of("3: if statement without braces"), findings(SelectionAndIterationCompoundBodyCheck.class, """
				class A {
					void m(int a) {
						if (a > 0)
							foo();
						if (a > 1) return;
						while (a > 0) {
							a--;
						}
					}
				}
				""", "Allow missing braces for these statements within the body of the conditional/loop", "return"));
	}

	/** Switch statements need a default case, except pattern matching switches. */
	@Test
	void switchMustHaveDefault() throws CheckException {
		// The pattern matching switch on s needs no default. The finding points at the switch
		// line.
		assertEquals(List.of("3: `switch` statements should have a `default` case"),
				findings(SwitchMustHaveDefaultCheck.class, """
						class A {
							void m(int a, Shape s) {
								switch (a) {
								case 1:
									break;
								}
								switch (a) {
								default:
									break;
								}
								switch (s) {
								case Circle c -> draw(c);
								}
							}
						}
						"""));
	}

	/** Catching generic exceptions (also in multi-catch and fully qualified) is reported; specific ones are not. */
	@Test
	void catchHighLevelException() throws CheckException {
		// A multi-catch gives one finding per generic type, on the same line, in source order. The
		// final modifier is skipped, and the qualified name is reported as written.
		assertEquals(List.of("5: Catch clause catches generic exception `Exception`",
				"6: Catch clause catches generic exception `java.lang.Throwable`",
				"6: Catch clause catches generic exception `Error`"), findings(CatchHighLevelExceptionCheck.class, """
						class A {
							void m() {
								try {
									work();
								} catch (Exception e) {
								} catch (final java.lang.Throwable | Error t) {
								} catch (IOException e) {
								}
							}
						}
						"""));
	}

	/** Throwing a new exception from a catch block without passing the caught one on is reported. */
	@Test
	void dontHideExceptionStackTrace() throws CheckException {
		assertEquals(List.of("6: Exception stacktrace is lost"), findings(DontHideExceptionStackTraceCheck.class, """
				class A {
					void m() {
						try {
							work();
						} catch (IOException e) {
							throw new IllegalStateException("failed");
						}
						try {
							work();
						} catch (IOException e) {
							throw new IllegalStateException("failed", e);
						}
					}
				}
				"""));
	}

	/** A field with the name of a method is reported; boolean ones with a prefix may be allowed. */
	@Test
	void methodNameAndFieldNameEquals() throws CheckException {
		assertEquals(List.of("2: The name `count` is used as method name and field name"),
				findings(MethodNameAndFieldNameEqualsCheck.class, """
						class A {
							private int count;
							private boolean isOpen;
							int count() {
								return count;
							}
							boolean isOpen() {
								return isOpen;
							}
						}
						""", "Allow matching names for boolean fields and methods", "true"));
	}
}
