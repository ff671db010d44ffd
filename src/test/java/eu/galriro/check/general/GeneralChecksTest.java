package eu.galriro.check.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.clike.AvoidVariableAssignmentToItselfCheck;
import eu.galriro.check.formatting.MultipleStatementsPerLineCheck;
import eu.galriro.check.framework.core.CheckException;

/** Tests of checks for many languages, run on Java code. */
class GeneralChecksTest extends CheckTestBase {

	/** A file with only comments is reported on the whole file; a file with code is not. */
	@Test
	void missingCode() throws CheckException {
		assertEquals(List.of("-1: File does not contain any code"),
				findings(MissingCodeCheck.class, "// class A {}\n/* nothing */\n"));
		assertEquals(List.of(), findings(MissingCodeCheck.class, "class A {}\n"));
	}

	/** Two statements on one line are reported; one statement per line is not. */
	@Test
	void multipleStatementsPerLine() throws CheckException {
		assertEquals(List.of("3: Multiple statements in single line"),
				findings(MultipleStatementsPerLineCheck.class, """
						class A {
							void run(int x) {
								x++; x--;
								x++;
							}
						}
						"""));
	}

	/** Assigning a variable or field to itself is reported; assigning another value is not. */
	@Test
	void avoidVariableAssignmentToItself() throws CheckException {
		assertEquals(List.of("4: `x` is assigned to itself", "5: `this.y` is assigned to itself"),
				findings(AvoidVariableAssignmentToItselfCheck.class, """
						class A {
							int y;
							void run(int x, int z) {
								x = x;
								this.y = this.y;
								x = z;
								this.y = x;
							}
						}
						"""));
	}
}
