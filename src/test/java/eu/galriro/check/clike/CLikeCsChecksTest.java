package eu.galriro.check.clike;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the C-like checks on C# code. */
class CLikeCsChecksTest extends CheckTestBase {

	/** Catching Exception is reported unless the catch has an exception filter. */
	@Test
	void catchHighLevelException() throws CheckException {
		// The when filter exempts even the qualified System.Exception.
		assertEquals(List.of("5: Catch clause catches generic exception `Exception`"),
				findings(CatchHighLevelExceptionCheck.class, ELanguage.CS, "A.cs", """
				class A {
					void M() {
						try {
							Run();
						} catch (Exception e) {
						} catch (System.Exception e) when (e.HResult == 1) {
						} catch (IOException e) {
						}
					}
				}
				"""));
	}

	/** A new exception thrown in a catch must get the caught one, its StackTrace or use it in an interpolation. */
	@Test
	void dontHideExceptionStackTrace() throws CheckException {
		assertEquals(List.of("4: Exception stacktrace is lost", "13: Exception stacktrace is lost"),
				findings(DontHideExceptionStackTraceCheck.class, ELanguage.CS, "A.cs", """
				class A {
					void M() {
						try { Run(); } catch (IOException e) {
							throw new AppException("failed");
						}
						try { Run(); } catch (IOException e) {
							throw new AppException("failed", e);
						}
						try { Run(); } catch (IOException e) {
							throw new AppException($"failed: {e.StackTrace}");
						}
						try { Run(); } catch {
							throw new AppException("failed");
						}
						try { Run(); } catch (IOException) {
							throw;
						}
					}
				}
				"""));
	}

	/** A switch statement without default is reported. */
	@Test
	void switchMustHaveDefault() throws CheckException {
		assertEquals(List.of("3: `switch` statements should have a `default` case"),
				findings(SwitchMustHaveDefaultCheck.class, ELanguage.CS, "A.cs", """
				class A {
					void M(int x) {
						switch (x) {
						case 1:
							break;
						}
						switch (x) {
						case 1:
							break;
						default:
							break;
						}
					}
				}
				"""));
	}

	/** An exception created as a statement of its own lacks a throw; switch expression arms are fine. */
	@Test
	void missingThrowBeforeNewException() throws CheckException {
		assertEquals(List.of("3: Keyword `throw` is missing before `new ArgumentException`"),
				findings(MissingThrowBeforeNewExceptionCheck.class, ELanguage.CS, "A.cs", """
				class A {
					string M(int x) {
						new ArgumentException("x");
						throw new InvalidOperationException("y");
						return x switch { 1 => "a", _ => throw new ArgumentException("z") };
					}
				}
				"""));
	}

	/** HTML tags in string literals of fields are reported. */
	@Test
	void htmlInString() throws CheckException {
		// The verbatim string "a < b > c" holds no tag.
		assertEquals(List.of("2: HTML tag is contained in String"), findings(HtmlInStringCheck.class, ELanguage.CS, "A.cs", """
				class A {
					string html = "<br>Test";
					string text = @"a < b > c";
				}
				"""));
	}

	/** A method named like a field is reported. */
	@Test
	void methodNameAndFieldNameEquals() throws CheckException {
		// The finding points at the field line, not the method line.
		assertEquals(List.of("2: The name `count` is used as method name and field name"),
				findings(MethodNameAndFieldNameEqualsCheck.class, ELanguage.CS, "A.cs", """
				class A {
					private int count;
					public int count() { return count; }
					public void Other() { }
				}
				"""));
	}

	/** Bodies of if and loops without braces are reported. */
	@Test
	void selectionAndIterationCompoundBody() throws CheckException {
		// Findings point at the if and for lines, not at their bodies. The braced while passes.
		assertEquals(List.of("3: if statement without braces", "5: for statement without braces"),
				findings(SelectionAndIterationCompoundBodyCheck.class, ELanguage.CS, "A.cs", """
				class A {
					void M(int[] a) {
						if (a.Length > 0)
							Run();
						for (int i = 0; i < a.Length; i++)
							Run();
						while (true) {
							Run();
						}
					}
				}
				"""));
	}
}
