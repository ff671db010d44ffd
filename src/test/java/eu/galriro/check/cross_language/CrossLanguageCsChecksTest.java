package eu.galriro.check.cross_language;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the cross-language checks on C# code. */
class CrossLanguageCsChecksTest extends CheckTestBase {

	/** Code after a return is reported; a throw expression after "??" does not end the method. */
	@Test
	void unreachableCodeAfterExitStatement() throws CheckException {
		assertEquals(List.of("4: Unreachable code after exit statement"),
				findings(UnreachableCodeAfterExitStatementCheck.class, ELanguage.CS, "A.cs", """
						class A {
							int M(int x) {
								return x;
								x++;
							}
							void N(string s) {
								var t = s ?? throw new ArgumentNullException();
								Run(t);
							}
						}
						"""));
	}

	/** Comparing a variable with itself is reported. */
	@Test
	void avoidObjectReferenceComparisonWithSelf() throws CheckException {
		// Only "o == o" is reported; "o == p" on the same line is not.
		assertEquals(List.of("3: Comparison of 'o' with itself"),
				findings(AvoidObjectReferenceComparisonWithSelfCheck.class, ELanguage.CS, "A.cs", """
						class A {
							bool M(object o, object p) {
								return o == o || o == p;
							}
						}
						"""));
	}
}
