package eu.galriro.check.delphi;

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

/** Tests the checks declared for Delphi on Delphi code. */
class DelphiChecksTest extends CheckTestBase {

	/** The checks declared for Delphi. */
	private static final List<Class<? extends CheckImplementationBase>> CHECKS = List.of(LongLineCheck.class,
			MultipleStatementsPerLineCheck.class, SelectionAndIterationCompoundBodyCheck.class,
			MissingCodeCheck.class);

	/**
	 * Each check reports its rule in code that breaks it (loops and else branches whose body is a single statement
	 * instead of BEGIN … END); a file of comments has no code.
	 */
	@Test
	void violations() throws CheckException {
		assertEquals(List.of("9: Violation of Line length of 120: 138", "4: Multiple statements in single line",
				"7: else statement without braces", "10: while statement without braces",
				"12: for statement without braces"),
				findings(CHECKS, ELanguage.DELPHI, "src/main.pas", """
				procedure Run(X: Integer);
				var Y: Integer;
				begin
				  Y := 0; X := 1;
				  if X > 0 then
				    Y := 1
				  else
				    Y := 2;
				  WriteLn('a line that goes on and on and on and on and on and on and on and on and on and on and on, far beyond the limit of the check');
				  while X < 10 do
				    X := X + 1;
				  for Y := 1 to 10 do
				    X := X + Y;
				end;
				"""));
		// Brace, paren-star and double-slash comments all count as comments; line -1 marks a
		// finding for the whole file.
		assertEquals(List.of("-1: File does not contain any code"),
				findings(CHECKS, ELanguage.DELPHI, "src/doc.pas", "{ Nothing } (* but *) // comments\n"));
	}

	/**
	 * Code that keeps the rules has no findings: bodies are BEGIN … END blocks, the last statement before END or ELSE
	 * needs no semicolon, an if with its else on one line is one statement, and an else if is no else without body.
	 */
	@Test
	void compliantCode() throws CheckException {
		// "X := 1" has no semicolon before "end", and the string with a doubled quote and #13#10
		// must not yield a finding either.
		assertEquals(List.of(), findings(CHECKS, ELanguage.DELPHI, "src/main.pas", """
				procedure Run(X: Integer);
				begin
				  if X > 0 then begin
				    X := 1
				  end else if X < 0 then begin
				    X := 2;
				  end else begin
				    X := 3;
				  end;
				  while X < 10 do begin
				    X := X + 1;
				  end;
				  repeat
				    X := X - 1
				  until X = 0;
				  case X of
				    1: X := 2;
				  else
				    X := 0;
				  end;
				  S := 'It''s'#13#10;
				end;
				"""));
	}
}
