package eu.galriro.check.matlab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.formatting.LongLineCheck;
import eu.galriro.check.formatting.MultipleStatementsPerLineCheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.general.MissingCodeCheck;

/** Tests the checks declared for MATLAB on MATLAB code. */
class MatlabChecksTest extends CheckTestBase {

	/** The checks declared for MATLAB. */
	private static final List<Class<? extends CheckImplementationBase>> CHECKS = List.of(LongLineCheck.class,
			MultipleStatementsPerLineCheck.class, MissingCodeCheck.class);

	/** Each check reports its rule in code that breaks it; a file of comments has no code. */
	@Test
	void violations() throws CheckException {
		// The order follows CHECKS, so the long line is listed before the line with two
		// statements. The % line is a comment.
		assertEquals(List.of("4: Violation of Line length of 120: 133", "3: Multiple statements in single line"),
				findings(CHECKS, ELanguage.MATLAB, "src/f.m", """
				function y = f(x)
				% F doubles.
				y = 2 * x; disp(y)
				disp('a line that goes on and on and on and on and on and on and on and on and on and on and on and on, far beyond the limit of it');
				end
				"""));
		// %{ and %} enclose a block comment, so "but comments" is not code.
		assertEquals(List.of("-1: File does not contain any code"),
				findings(CHECKS, ELanguage.MATLAB, "src/doc.m", "% Nothing\n%{\nbut comments\n%}\n"));
	}

	/**
	 * Code that keeps the rules has no findings: a quote after a name transposes, "..." continues a line and the
	 * bodies of blocks end with END.
	 */
	@Test
	void compliantCode() throws CheckException {
		// A quote after a name or a closing bracket transposes instead of opening a string, and ''
		// escapes a quote inside one. ... joins the next line, so none of these splits or swallows
		// a statement.
		assertEquals(List.of(), findings(CHECKS, ELanguage.MATLAB, "src/f.m", """
				function y = f(x)
				y = x';
				if x > 0
				    y = 'it''s';
				elseif x < 0
				    y = [1 2 3]';
				else
				    y = x + ...
				        1;
				end
				for i = 1:10
				    y = y + i;
				end
				end
				"""));
	}

}
