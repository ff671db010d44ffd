package eu.galriro.check.cs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests more C# checks. */
class CsMoreChecksTest extends CheckTestBase {

	/**
	 * Unused private methods are reported; calls, calls in interpolated strings and base initializers, method group
	 * references, nameof in attributes and Main are uses or exempt.
	 */
	@Test
	void avoidUnusedPrivateMethods() throws CheckException {
		assertEquals(List.of("14: Unused private method `Unused`"),
				findings(CsAvoidUnusedPrivateMethodsCheck.class, ELanguage.CS, "A.cs", """
						using System;
						class A : B {
							A() : base(Create()) { }
							private static void Main(string[] args) { }
							public void Run() {
								Called(1);
								Console.WriteLine($"Value: {Formatted()}");
								list.ForEach(Print);
							}
							[TestCaseSource(nameof(Cases))]
							public void Test() { }
							private static int Create() { return 1; }
							private void Called(int x) { }
							private void Unused() { }
							private string Formatted() { return ""; }
							private void Print(int x) { }
							private static object[] Cases() { return null; }
						}
						"""));
	}

	/** Private fields never read are reported; read, this-qualified and public fields are not. */
	@Test
	void avoidUnusedPrivateFields() throws CheckException {
		// Assigning "unused" is no read. In M the parameter "shadowed" hides the field, so the
		// field stays unread. "this.qualified" counts as a read of the field.
		assertEquals(List.of("3: Unused private field `unused`", "4: Unused private field `shadowed`"),
				findings(CsAvoidUnusedPrivateFieldsCheck.class, ELanguage.CS, "A.cs", """
						class A {
							private int used = 1;
							private int unused;
							private int shadowed;
							private int qualified;
							public int open;
							int M(int shadowed) {
								unused = 2;
								return used + shadowed + this.qualified;
							}
						}
						"""));
	}

	/** Declarations repeating the type of a new, as or cast expression are reported; var and other types are not. */
	@Test
	void useVarKeywordIfTypeApparent() throws CheckException {
		// "IFoo d = new Foo()" declares a different type than the new expression creates, so it is
		// not reported.
		assertEquals(List.of("3: The `var` keyword should be used if the type is defined on the right side",
				"4: The `var` keyword should be used if the type is defined on the right side"),
				findings(UseVarKeywordIfTypeApparentCheck.class, ELanguage.CS, "A.cs", """
						class A {
							void M(object o) {
								Foo a = new Foo();
								Foo b = o as Foo;
								var c = new Foo();
								IFoo d = new Foo();
							}
						}
						"""));
	}
}
