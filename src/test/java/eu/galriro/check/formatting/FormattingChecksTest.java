package eu.galriro.check.formatting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the formatting checks on Java and Python code. */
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

	/** Python lines longer than the maximum are reported; import lines are ignored if configured. */
	@Test
	void longLinePython() throws CheckException {
		// Four blanks plus 'return "too long"' make 21 characters; the 33-character from-import is
		// ignored.
		assertEquals(List.of("3: Violation of Line length of 20: 21"), findings(LongLineCheck.class, ELanguage.PYTHON,
				"src/a.py", """
						from os.path import join, dirname
						def f():
						    return "too long"
						""", "Long lines: maximal length", "20", "Long lines: ignore import statements", "true"));
	}
}
