package eu.galriro.check.line;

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

/** Tests the checks declared for line-based text. */
class LineChecksTest extends CheckTestBase {

	/** The checks declared for line-based text. */
	private static final List<Class<? extends CheckImplementationBase>> CHECKS = List.of(LongLineCheck.class,
			MultipleStatementsPerLineCheck.class, MissingCodeCheck.class);

	/** A long line is reported; a file of blank lines has no code. */
	@Test
	void violations() throws CheckException {
		// 65 repetitions of "x " make 130 characters, reported as 129, so the trailing blank is
		// not counted. The semicolon on the first line and the last line without a line break give
		// no finding.
		assertEquals(List.of("2: Violation of Line length of 120: 129"), findings(CHECKS, ELanguage.LINE, "src/a.txt",
				"first line; with a semicolon\n" + "x ".repeat(65) + "\n\nlast line without line break"));
		// Blank and whitespace-only lines count as no code.
		assertEquals(List.of("-1: File does not contain any code"),
				findings(CHECKS, ELanguage.LINE, "src/blank.txt", "\n  \n"));
	}

	/** Every line is one statement, however many separators it holds. */
	@Test
	void compliantCode() throws CheckException {
		// Both \r\n and \n end a line here.
		assertEquals(List.of(), findings(CHECKS, ELanguage.LINE, "src/a.txt", "a; b; c\r\nd { e }\n"));
	}
}
