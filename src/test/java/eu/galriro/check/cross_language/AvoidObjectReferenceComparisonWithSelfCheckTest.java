package eu.galriro.check.cross_language;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the {@link AvoidObjectReferenceComparisonWithSelfCheck} on Java and Python code. */
class AvoidObjectReferenceComparisonWithSelfCheckTest extends CheckTestBase {

	/** Names and member chains compared with themselves are reported, other operands and longer operands are not. */
	@Test
	void comparisonWithSelf() throws CheckException {
		assertEquals(List.of("3: Comparison of 'a' with itself", "4: Comparison of 'this.name' with itself"),
				findings(AvoidObjectReferenceComparisonWithSelfCheck.class, """
						class A {
							boolean m(Object a, Object b, int c) {
								if (a == a || b != a) {
									return this.name != this.name;
								}
								return a == a.b || c + b == b || a.equals(a);
							}
						}
						"""));
	}

	/** Python names compared with themselves by ==, != or is are reported; other comparisons are not. */
	@Test
	void comparisonWithSelfPython() throws CheckException {
		// "a is a" counts like ==; "a == b" on the same line is not reported.
		assertEquals(List.of("2: Comparison of 'a' with itself", "3: Comparison of 'self.x' with itself"),
				findings(AvoidObjectReferenceComparisonWithSelfCheck.class, ELanguage.PYTHON, "src/a.py", """
						def f(self, a, b):
						    if a is a or a == b:
						        return self.x != self.x
						"""));
	}
}
