/*
 * Runs the eight checks in CHECKS on Xtend snippets and compares their findings to expected lists.
 * Both tests go through findingsOfAll, which uses one language and path, so any check added to
 * CHECKS runs on both snippets. The violations snippet has to keep making that check fire, and the
 * noViolations snippet has to keep it silent. Since assertEquals compares lists in order, the
 * expected findings follow the order of CHECKS, not the line order: LongLineCheck 23 comes before
 * MultipleStatementsPerLineCheck 14.
 */
package eu.galriro.check.xtend;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.clike.BadAssignmentsCheck;
import eu.galriro.check.clike.SelectionAndIterationCompoundBodyCheck;
import eu.galriro.check.clike.SwitchMustHaveDefaultCheck;
import eu.galriro.check.cross_language.UnreachableCodeAfterExitStatementCheck;
import eu.galriro.check.formatting.LongLineCheck;
import eu.galriro.check.formatting.MultipleStatementsPerLineCheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.general.MissingCodeCheck;
import eu.galriro.check.java.AvoidUnusedPrivateMethodsCheck;

/** Tests the checks declared for Xtend on Xtend classes. */
class XtendChecksTest extends CheckTestBase {

	/** The checks declared for Xtend. */
	private static final List<Class<? extends CheckImplementationBase>> CHECKS = List.of(BadAssignmentsCheck.class,
			SelectionAndIterationCompoundBodyCheck.class, SwitchMustHaveDefaultCheck.class, LongLineCheck.class,
			MultipleStatementsPerLineCheck.class, AvoidUnusedPrivateMethodsCheck.class,
			UnreachableCodeAfterExitStatementCheck.class, MissingCodeCheck.class);

	/** Each check reports its rule's violation; a file of comments only has no code. */
	@Test
	void violations() throws CheckException {
		assertEquals(List.of("BadAssignmentsCheck 7: Avoid assignments in `while` statements",
				"SelectionAndIterationCompoundBodyCheck 10: if statement without braces",
				"SelectionAndIterationCompoundBodyCheck 10: else statement without braces",
				"SwitchMustHaveDefaultCheck 11: `switch` statements should have a `default` case",
				"LongLineCheck 23: Violation of Line length of 120: 126",
				"MultipleStatementsPerLineCheck 14: Multiple statements in single line",
				"AvoidUnusedPrivateMethodsCheck 19: Unused private method `unused`",
				"UnreachableCodeAfterExitStatementCheck 16: Unreachable code after exit statement"),
				findingsOfAll("""
						package demo

						class Greeter {
							var int count

							def greet(String name) {
								while ((count = count + 1) < 3) {
									println(name)
								}
								if (count > 3) println("many") else println("few")
								switch count {
									case 1: println("one")
								}
								count++; count--
								return count
								println("never")
							}

							private def unused() {
								helper
							}

							val text = "%s"
						}
						""".formatted("x".repeat(112))));
		// Only MissingCodeCheck reports, at line -1; every other check yields nothing for a file
		// of comments.
		assertEquals(List.of("MissingCodeCheck -1: File does not contain any code"),
				findingsOfAll("// class Empty {}\n/* def unused() {} */\n"));
	}

	/**
	 * Code that keeps the rules: braced bodies (an if expression's branches are no statements), a default case, used
	 * private methods, one statement per line.
	 */
	@Test
	void noViolations() throws CheckException {
		// Here `helper` is called from `greet`, so AvoidUnusedPrivateMethodsCheck stays silent.
		// Lambdas and template strings must also pass without findings.
		assertEquals(List.of(), findingsOfAll("""
				package demo

				import static extension demo.Utils.*

				@Data
				class Greeter {
					val names = #[ "a", "b" ]

					def greet() {
						val total = names.map[ n | n.length ].reduce[ a, b | a + b ]
						if (total > 2) {
							println(helper(total))
						} else {
							println('''few «total»''')
						}
						val kind = switch total {
							case 1: "one"
							default: "many"
						}
						val size = if (kind == "one")
							1
						else
							2
						return kind + size
					}

					private def helper(int value) {
						value * 2
					}
				}
				"""));
	}

	/** Runs all checks on the Xtend code and returns the findings as "check line: message". */
	private static List<String> findingsOfAll(String code) throws CheckException {
		// The file name and language are fixed, so every snippet is checked as Xtend.
		return findingsNamingCheck(CHECKS, ELanguage.XTEND, "src/Greeter.xtend", code);
	}
}
