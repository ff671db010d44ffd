package eu.galriro.check.oscript;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.clike.SelectionAndIterationCompoundBodyCheck;
import eu.galriro.check.formatting.LongLineCheck;
import eu.galriro.check.formatting.MultipleStatementsPerLineCheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.general.MissingCodeCheck;

/** Tests the checks declared for OScript on OScript code. */
class OScriptChecksTest extends CheckTestBase {

	/** The checks declared for OScript. */
	private static final List<Class<? extends CheckImplementationBase>> CHECKS = List.of(LongLineCheck.class,
			MultipleStatementsPerLineCheck.class, SelectionAndIterationCompoundBodyCheck.class,
			MissingCodeCheck.class);

	/** Each check reports its rule in code that breaks it; a file of comments has no code. */
	@Test
	void violations() throws CheckException {
		// The ; between two assignments makes two statements. The findings follow the order of
		// CHECKS.
		assertEquals(List.of("4: Violation of Line length of 120: 140", "3: Multiple statements in single line"),
				findings(CHECKS, ELanguage.OSCRIPT, "src/sum.osx", """
				function Integer Sum(Integer a)
					Integer total = a
					total += 1; total += 2
					echo("a line that goes on and on and on and on and on and on and on and on and on and on and on and on, far beyond the limit of the check")
					return total
				end
				"""));
		// Line and block comments alone count as no code.
		assertEquals(List.of("-1: File does not contain any code"),
				findings(CHECKS, ELanguage.OSCRIPT, "src/doc.osx", "// Nothing\n/* but comments */\n"));
	}

	/** Code that keeps the rules has no findings: every body is a block up to END, and "\" continues a line. */
	@Test
	void compliantCode() throws CheckException {
		// Bodies without braces are not reported because END closes them. The Java escape leaves a
		// single backslash, which carries the assignment onto the next line. The comma declares
		// two variables in one statement.
		assertEquals(List.of(), findings(CHECKS, ELanguage.OSCRIPT, "src/sum.osx", """
				function Integer Sum(List values)
					Integer total = 0, i
					for i = 1 to Length(values)
						total += values[i]
					end
					if (total > 10)
						echo("big")
					elseif total > 5
						echo("medium")
					else
						echo("small")
					end
					while (total > 0)
						total = total - \\
							1
					end
					return total
				end
				"""));
	}
}
