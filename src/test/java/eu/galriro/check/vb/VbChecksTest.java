package eu.galriro.check.vb;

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

/** Tests the checks declared for Visual Basic on Visual Basic code. */
class VbChecksTest extends CheckTestBase {

	/** The checks declared for Visual Basic. */
	private static final List<Class<? extends CheckImplementationBase>> CHECKS = List.of(LongLineCheck.class,
			MultipleStatementsPerLineCheck.class, MissingCodeCheck.class);

	/** Each check reports its rule in code that breaks it; a file of comments has no code. */
	@Test
	void violations() throws CheckException {
		assertEquals(List.of("4: Violation of Line length of 120: 140", "3: Multiple statements in single line"),
				findings(CHECKS, ELanguage.VB, "src/program.vb", """
				Module Program
				    Sub Main()
				        Dim x As Integer = 0 : Dim y As Integer = 1
				        Console.WriteLine("a line that goes on and on and on and on and on and on and on and on and on and on and on, far beyond the limit")
				    End Sub
				End Module
				"""));
		// Both the apostrophe comment and the REM comment count as no code.
		assertEquals(List.of("-1: File does not contain any code"),
				findings(CHECKS, ELanguage.VB, "src/doc.vb", "' Nothing\nREM but comments\n"));
	}

	/** Code that keeps the rules has no findings: " _" continues a line and a one-line If holds its statement. */
	@Test
	void compliantCode() throws CheckException {
		// A one-line If with its statement and the " _" continuation across two lines must not be
		// taken as extra statements.
		assertEquals(List.of(), findings(CHECKS, ELanguage.VB, "src/program.vb", """
				Public Module Program
				    Public Sub Main()
				        If x > 0 Then y = 2
				        If x > 1 Then
				            y = 4
				        ElseIf x < 0 Then
				            y = 5
				        Else
				            y = 6
				        End If
				        For i = 1 To 10
				            x = x + _
				                i
				        Next i
				        Select Case x
				            Case 1
				                y = 1
				            Case Else
				                y = 2
				        End Select
				    End Sub
				End Module
				"""));
	}

}
