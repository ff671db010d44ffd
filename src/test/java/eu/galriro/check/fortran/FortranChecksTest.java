package eu.galriro.check.fortran;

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

/** Tests the checks declared for Fortran on Fortran code. */
class FortranChecksTest extends CheckTestBase {

	/** The checks declared for Fortran. */
	private static final List<Class<? extends CheckImplementationBase>> CHECKS = List.of(LongLineCheck.class,
			MultipleStatementsPerLineCheck.class, MissingCodeCheck.class);

	/** Each check reports its rule in code that breaks it; a file of comments has no code. */
	@Test
	void violations() throws CheckException {
		assertEquals(List.of("5: Violation of Line length of 120: 137", "4: Multiple statements in single line"),
				findings(CHECKS, ELanguage.FORTRAN, "src/main.f90", """
				program main
				  implicit none
				  integer :: x, i
				  x = 0; i = 1
				  print *, 'a line that goes on and on and on and on and on and on and on and on and on and on and on and on, far beyond the limit of it'
				end program main
				"""));
		// In fixed form, a "C" or "*" in the first column starts a comment line, so the file holds
		// no code.
		assertEquals(List.of("-1: File does not contain any code"),
				findings(CHECKS, ELanguage.FORTRAN, "src/doc.f", "C     Nothing but\n* comments of fixed form\n"));
	}

	/**
	 * Code that keeps the rules has no findings: "&" continues a line, a one-line IF holds its statement, and the
	 * bodies of blocks end with their END.
	 */
	@Test
	void compliantCode() throws CheckException {
		// The assignment continued with "&" over two lines counts as one statement.
		assertEquals(List.of(), findings(CHECKS, ELanguage.FORTRAN, "src/main.f90", """
				program main
				  integer :: x, i
				  if (x > 0 .and. i == 1) then
				    x = 1
				  else if (x < 0) then
				    x = 2
				  else
				    x = 3
				  end if
				  if (x == 3) print *, 'three'
				  do i = 1, 10
				    x = x + &
				        i
				  end do
				end program main
				"""));
	}

}
