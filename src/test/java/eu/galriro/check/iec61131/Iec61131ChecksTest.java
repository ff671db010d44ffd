package eu.galriro.check.iec61131;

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

/** Tests the checks declared for IEC 61131-3 on IEC 61131-3 code. */
class Iec61131ChecksTest extends CheckTestBase {

	/** The checks declared for IEC 61131-3. */
	private static final List<Class<? extends CheckImplementationBase>> CHECKS = List.of(LongLineCheck.class,
			MultipleStatementsPerLineCheck.class, MissingCodeCheck.class);

	/**
	 * Each check reports its rule in code that breaks it, in statements and declarations; a file of comments has no
	 * code.
	 */
	@Test
	void violations() throws CheckException {
		assertEquals(List.of("7: Violation of Line length of 120: 139", "6: Multiple statements in single line",
				"3: Multiple statements in single line"),
				findings(CHECKS, ELanguage.IEC61131, "src/counter.st", """
				FUNCTION_BLOCK Counter
				VAR
				    Count : INT; Step : INT := 1;
				END_VAR
				IF Count > 100 THEN
				    Count := 0; Step := 1;
				    Text := 'a line that goes on and on and on and on and on and on and on and on and on and on and on and on, far beyond the limit of it';
				END_IF;
				END_FUNCTION_BLOCK
				"""));
		// Both the (* *) comment and the // comment count as comments.
		assertEquals(List.of("-1: File does not contain any code"),
				findings(CHECKS, ELanguage.IEC61131, "src/doc.st", "(* Nothing *) // but comments\n"));
	}

	/** Code that keeps the rules has no findings: the sections and blocks end with their END words. */
	@Test
	void compliantCode() throws CheckException {
		// IF with ELSIF and ELSE, and REPEAT with UNTIL, each end with their END words. In 'It$'s'
		// the $' puts a quote inside the string, so the string ends at the last quote.
		assertEquals(List.of(), findings(CHECKS, ELanguage.IEC61131, "src/counter.st", """
				FUNCTION_BLOCK Counter
				VAR_INPUT
				    Reset : BOOL;
				END_VAR
				IF Reset THEN
				    Count := 0;
				ELSIF Count > 100 THEN
				    Count := 100;
				ELSE
				    Count := Count + 1;
				END_IF;
				REPEAT
				    Count := Count - 1;
				UNTIL Count < 0
				END_REPEAT;
				Text := 'It$'s';
				END_FUNCTION_BLOCK
				"""));
	}

}
