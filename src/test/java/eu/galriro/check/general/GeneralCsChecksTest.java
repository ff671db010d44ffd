package eu.galriro.check.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the general checks on C# code. */
class GeneralCsChecksTest extends CheckTestBase {

	/** A file with comments only is reported on the whole file. */
	@Test
	void missingCode() throws CheckException {
		// A file with only a comment gives one finding at line -1, the position for the whole
		// file, as it does in Java.
		assertEquals(List.of("-1: File does not contain any code"),
				findings(MissingCodeCheck.class, ELanguage.CS, "A.cs", "// only a comment\n"));
		// A class with an empty body counts as code.
		assertEquals(List.of(), findings(MissingCodeCheck.class, ELanguage.CS, "B.cs", "class B { }\n"));
	}
}
