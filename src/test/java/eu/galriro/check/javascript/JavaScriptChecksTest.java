/*
 * Runs the JavaScript checks in CHECKS on inline sources through CheckTestBase.findings and
 * compares the returned "line: message" strings with expected lists. One test uses code in which
 * each check fires once, plus a file holding only comments. The other test uses compliant code and
 * expects an empty list.
 */
package eu.galriro.check.javascript;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.clike.AvoidVariableAssignmentToItselfCheck;
import eu.galriro.check.clike.DoNotPutMultipleStatementsInLambdaCheck;
import eu.galriro.check.clike.SelectionAndIterationCompoundBodyCheck;
import eu.galriro.check.clike.SwitchMustHaveDefaultCheck;
import eu.galriro.check.cross_language.AvoidObjectReferenceComparisonWithSelfCheck;
import eu.galriro.check.cross_language.UnreachableCodeAfterExitStatementCheck;
import eu.galriro.check.formatting.LongLineCheck;
import eu.galriro.check.formatting.MultipleStatementsPerLineCheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.general.MissingCodeCheck;

/** Tests the checks declared for JavaScript on JavaScript code. */
class JavaScriptChecksTest extends CheckTestBase {

	/** The checks declared for JavaScript. */
	private static final List<Class<? extends CheckImplementationBase>> CHECKS = List.of(
			AvoidVariableAssignmentToItselfCheck.class, DoNotPutMultipleStatementsInLambdaCheck.class,
			SelectionAndIterationCompoundBodyCheck.class, SwitchMustHaveDefaultCheck.class, LongLineCheck.class,
			MultipleStatementsPerLineCheck.class, UnreachableCodeAfterExitStatementCheck.class, MissingCodeCheck.class,
			AvoidObjectReferenceComparisonWithSelfCheck.class);

	/** Each check reports its rule once in code that breaks them all; a file of comments has no code. */
	@Test
	void violations() throws CheckException {
		assertEquals(List.of("3: `x` is assigned to itself", "7: Do not put more than 1 statements inside a lambda",
				"11: while statement without braces", "12: `switch` statements should have a `default` case",
				"18: Violation of Line length of 120: 132", "17: Multiple statements in single line",
				"15: Unreachable code after exit statement", "4: Comparison of 'x' with itself"),
				findings(CHECKS, ELanguage.JAVASCRIPT, "src/a.js", """
				// Totals
				function total(x, items) {
				  x = x;
				  if (x === x) {
				    log(x);
				  }
				  items.forEach(item => {
				    log(item);
				    log(x);
				  });
				  while (x > 0) x--;
				  switch (x) {
				    case 1:
				      return 1;
				      log(x);
				  }
				  log(x); log(items);
				  return 'this line is far too long for the limit of the check, since it goes on and on and on and on and on and on, until it ends';
				}
				"""));
		// A finding about the whole file carries -1 in place of a line number. Only
		// MissingCodeCheck reports here; the other checks stay silent on a file with no code.
		assertEquals(List.of("-1: File does not contain any code"),
				findings(CHECKS, ELanguage.JAVASCRIPT, "src/empty.js", "/* nothing yet */\n// to do\n"));
	}

	/** Code that keeps the rules has no findings: statements without semicolons end at line breaks. */
	@Test
	void compliantCode() throws CheckException {
		// The "\\/" in the text block reaches the scanner as "\/" inside a regex literal, next to
		// a template literal. Together with the bare return and the else-if chain, these must
		// raise no findings from any check.
		assertEquals(List.of(), findings(CHECKS, ELanguage.JAVASCRIPT, "src/a.js", """
				import { log } from './log.js'
				export function total(x, items) {
				  const y = x
				  if (x === y) {
				    log(x)
				  } else if (x > 1) {
				    log(y)
				  }
				  items.forEach(item => log(item))
				  const ok = /a\\/b/.test(`${x}`)
				  switch (x) {
				    case 1:
				      return 1
				    default:
				      log(x)
				  }
				  return
				}
				module.exports = { total: function () { return total(1, []) } }
				"""));
	}
}
