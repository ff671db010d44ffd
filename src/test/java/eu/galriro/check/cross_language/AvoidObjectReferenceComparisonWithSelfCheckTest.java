package eu.galriro.check.cross_language;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;

/** Tests the {@link AvoidObjectReferenceComparisonWithSelfCheck} on Java code. */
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
}
