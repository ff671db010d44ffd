/*
 * Checks that MultipleStatementsPerLineCheck reports two C# statements sharing one line, using the
 * findings helper of CheckTestBase.
 */
package eu.galriro.check.formatting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the formatting checks on C# code. */
class FormattingCsChecksTest extends CheckTestBase {

	/** Two statements on one line are reported. */
	@Test
	void multipleStatementsPerLine() throws CheckException {
		assertEquals(List.of("3: Multiple statements in single line"),
				findings(MultipleStatementsPerLineCheck.class, ELanguage.CS, "A.cs", """
						class A {
							void M() {
								int a = 1; int b = 2;
								Run(a, b);
							}
						}
						"""));
	}
}
