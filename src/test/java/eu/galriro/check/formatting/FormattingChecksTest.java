package eu.galriro.check.formatting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;

/** Tests the formatting checks on Java code. */
class FormattingChecksTest extends CheckTestBase {

	/** Lines longer than the maximum are reported; import lines are ignored if configured. */
	@Test
	void longLine() throws CheckException {
		assertEquals(List.of("3: Violation of Line length of 20: 23"), findings(LongLineCheck.class, """
				import java.util.concurrent.atomic.AtomicInteger;
				class A {
					String s = "too long";
					int i;
				}
				""", "Long lines: maximal length", "20", "Long lines: ignore import statements", "true"));
	}
}
