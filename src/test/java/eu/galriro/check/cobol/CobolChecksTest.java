package eu.galriro.check.cobol;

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

/** Tests the checks declared for COBOL on COBOL code. */
class CobolChecksTest extends CheckTestBase {

	/** The checks declared for COBOL. */
	private static final List<Class<? extends CheckImplementationBase>> CHECKS = List.of(LongLineCheck.class,
			MultipleStatementsPerLineCheck.class, MissingCodeCheck.class);

	/**
	 * Each check reports its rule in code that breaks it, in sentences and data items; a file of comments has no
	 * code.
	 */
	@Test
	void violations() throws CheckException {
		assertEquals(List.of("7: Violation of Line length of 120: 139", "6: Multiple statements in single line",
				"3: Multiple statements in single line"),
				findings(CHECKS, ELanguage.COBOL, "src/hello.cbl", """
				000100 IDENTIFICATION DIVISION.
				000200 DATA DIVISION.
				000300 01 WS-A PIC X. 01 WS-B PIC X.
				000400 PROCEDURE DIVISION.
				000500 MAIN-PARA.
				000600     MOVE 1 TO WS-A. MOVE 2 TO WS-B.
				000700     DISPLAY "a line that goes on and on and on and on and on and on and on and on and on and on and on, far beyond the limit of it".
				"""));
		// An asterisk in column 7 makes the whole line a comment, so the file has no code.
		assertEquals(List.of("-1: File does not contain any code"),
				findings(CHECKS, ELanguage.COBOL, "src/doc.cbl", "000100* Nothing but a comment.\n"));
	}

	/**
	 * Code that keeps the rules has no findings: an entry name and its value, a paragraph name and a sentence over
	 * several lines are no statements on one line; the sequence and identification areas are no code.
	 */
	@Test
	void compliantCode() throws CheckException {
		// HELLO sits in the identification area from column 73. The doubled quote in 'It''s' and
		// the inline *> comment must not split the sentence.
		assertEquals(List.of(), findings(CHECKS, ELanguage.COBOL, "src/hello.cbl", """
				000100 IDENTIFICATION DIVISION.
				000200 PROGRAM-ID. HELLO.
				000300* A comment line
				000400 PROCEDURE DIVISION.
				000500 MAIN-PARA.
				000600     IF WS-A > 1                                                  HELLO
				000700        DISPLAY 'It''s' *> a comment
				000800     END-IF.
				"""));
	}

}
