package eu.galriro.check.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.clike.AvoidVariableAssignmentToItselfCheck;
import eu.galriro.check.formatting.MultipleStatementsPerLineCheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests of checks for many languages, run on Java and Python code. */
class GeneralChecksTest extends CheckTestBase {

	/** A file with only comments is reported on the whole file; a file with code is not. */
	@Test
	void missingCode() throws CheckException {
		// Line -1 is the position of a whole-file finding. Text inside a line comment or a block
		// comment does not count as code, even when it reads like a class.
		assertEquals(List.of("-1: File does not contain any code"),
				findings(MissingCodeCheck.class, "// class A {}\n/* nothing */\n"));
		// A single empty class declaration is enough to count as code.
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

	/** A Python file with only comments and docstrings is reported, an empty __init__.py is not. */
	@Test
	void missingCodePython() throws CheckException {
		// A module docstring counts as no code, just like a comment.
		assertEquals(List.of("-1: File does not contain any code"), findings(MissingCodeCheck.class, ELanguage.PYTHON,
				"src/a.py", "\"\"\"Module.\"\"\"\n# x = 1\n"));
		// The file holds only a comment, like src/a.py above, yet gives no finding. So the file
		// name __init__.py decides this case.
		assertEquals(List.of(), findings(MissingCodeCheck.class, ELanguage.PYTHON, "src/__init__.py", "# empty\n"));
	}

	/** Python statements separated by a semicolon are reported; a body on the header line is not. */
	@Test
	void multipleStatementsPerLinePython() throws CheckException {
		assertEquals(List.of("2: Multiple statements in single line"),
				findings(MultipleStatementsPerLineCheck.class, ELanguage.PYTHON, "src/a.py", """
						def f(x):
						    x += 1; x -= 1
						    if x: return x
						"""));
	}

	/** Assigning a Python variable or attribute of self to itself is reported; other assignments are not. */
	@Test
	void avoidVariableAssignmentToItselfPython() throws CheckException {
		assertEquals(List.of("2: `x` is assigned to itself", "3: `self.y` is assigned to itself"),
				findings(AvoidVariableAssignmentToItselfCheck.class, ELanguage.PYTHON, "src/a.py", """
						def f(self, x, z):
						    x = x
						    self.y = self.y
						    x = z
						    self.y = x
						"""));
	}
}
