package eu.galriro.check.ada;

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

/** Tests the checks declared for Ada on Ada code. */
class AdaChecksTest extends CheckTestBase {

	/** The checks declared for Ada. */
	private static final List<Class<? extends CheckImplementationBase>> CHECKS = List.of(LongLineCheck.class,
			MultipleStatementsPerLineCheck.class, SelectionAndIterationCompoundBodyCheck.class,
			MissingCodeCheck.class);

	/** Each check reports its rule in code that breaks it; a file of comments has no code. */
	@Test
	void violations() throws CheckException {
		assertEquals(List.of("5: Violation of Line length of 120: 139", "6: Multiple statements in single line",
				"4: Multiple statements in single line"),
				findings(CHECKS, ELanguage.ADA, "src/main.adb", """
				with Ada.Text_IO;
				procedure Main is
				begin
				   if X > 0 then Y := 1; Z := 2; end if;
				   Ada.Text_IO.Put_Line ("a line that goes on and on and on and on and on and on and on and on and on, far beyond the limit of the check");
				   X := 1; exit when X > 0 and then Y > 0;
				end Main;
				"""));
		// A finding for the whole file carries line -1.
		assertEquals(List.of("-1: File does not contain any code"),
				findings(CHECKS, ELanguage.ADA, "src/doc.ads", "-- Nothing but a comment.\n"));
	}

	/**
	 * Code that keeps the rules has no findings: every body of Ada is a block up to its END, case alternatives may
	 * hold a statement on their line, and "and then" and the attribute tick do not end statements.
	 */
	@Test
	void compliantCode() throws CheckException {
		// Parts that must not count as a second statement or an unbraced body: the one-line null
		// procedure, "when 1 => Y := 2;" and the tick in Character'Pos.
		assertEquals(List.of(), findings(CHECKS, ELanguage.ADA, "src/main.adb", """
				procedure Main is
				   procedure Nothing is null;
				   type Pair is record
				      A : Integer;
				   end record;
				begin
				   if X > 0 and then Y > 0 then
				      X := 1;
				   elsif X < 0 then
				      X := Character'Pos ('a');
				   else
				      X := 3;
				   end if;
				   while X < 10 loop
				      X := X + 1;
				   end loop;
				   case X is
				      when 1 => Y := 2;
				      when others => null;
				   end case;
				exception
				   when Constraint_Error => null;
				end Main;
				"""));
	}
}
