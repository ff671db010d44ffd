package eu.galriro.check.cross_language;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the checks for several languages on Java and Python code. */
class CrossLanguageChecksTest extends CheckTestBase {

	/** Statements after a return or throw in the same block are reported, up to the next case label. */
	@Test
	void unreachableCodeAfterExitStatement() throws CheckException {
		assertEquals(List.of("4: Unreachable code after exit statement", "10: Unreachable code after exit statement"),
				findings(UnreachableCodeAfterExitStatementCheck.class, """
						class A {
							int m(int a) {
								return a;
								foo();
							}
							void n(int a) {
								switch (a) {
								case 1:
									throw new IllegalStateException();
									bar();
								case 2:
									break;
								}
							}
						}
						"""));
	}

	/** Python statements after a return or raise in the same block are reported; the next branch is not. */
	@Test
	void unreachableCodeAfterExitStatementPython() throws CheckException {
		// Only the print after raise is reported; the else branch that follows is reachable.
		assertEquals(List.of("4: Unreachable code after exit statement"),
				findings(UnreachableCodeAfterExitStatementCheck.class, ELanguage.PYTHON, "src/a.py", """
						def f(a):
						    if a:
						        raise ValueError(a)
						        print(a)
						    else:
						        return a
						"""));
	}
}
