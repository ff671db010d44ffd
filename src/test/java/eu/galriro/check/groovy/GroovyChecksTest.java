package eu.galriro.check.groovy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.clike.SelectionAndIterationCompoundBodyCheck;
import eu.galriro.check.cross_language.UnreachableCodeAfterExitStatementCheck;
import eu.galriro.check.formatting.LongLineCheck;
import eu.galriro.check.formatting.MultipleStatementsPerLineCheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.general.MissingCodeCheck;

/** Tests the checks declared for Groovy on Groovy scripts and classes. */
class GroovyChecksTest extends CheckTestBase {

	/** The checks declared for Groovy. */
	private static final List<Class<? extends CheckImplementationBase>> CHECKS = List.of(
			SelectionAndIterationCompoundBodyCheck.class, LongLineCheck.class, MultipleStatementsPerLineCheck.class,
			UnreachableCodeAfterExitStatementCheck.class, MissingCodeCheck.class);

	/**
	 * Each check reports its rule's violation; a file of comments only has no code; a block opening the file is
	 * reported, not failed on.
	 */
	@Test
	void violations() throws CheckException {
		assertEquals(List.of("SelectionAndIterationCompoundBodyCheck 6: if statement without braces",
				"SelectionAndIterationCompoundBodyCheck 7: for statement without braces",
				"LongLineCheck 15: Violation of Line length of 120: 130",
				"MultipleStatementsPerLineCheck 9: Multiple statements in single line",
				"MultipleStatementsPerLineCheck 10: Multiple statements in single line",
				"UnreachableCodeAfterExitStatementCheck 12: Unreachable code after exit statement"),
				findingsOfAll("""
						package demo

						class Greeter {
						    def greet(List<String> names, int times) {
						        def total = 0
						        if (times > 3) println 'many'
						        for (name in names) total += name.size()
						        names.each { println it }
						        total++; total--
						        if (total > 0) { println total }
						        return total
						        println "never"
						    }

						    String text = "%s"
						}
						""".formatted("x".repeat(110))));
		// Code written inside comments does not count as code.
		assertEquals(List.of("MissingCodeCheck -1: File does not contain any code"),
				findingsOfAll("// def unused() {}\n/* println 'x' */\n"));
		// A block that opens the file is parsed without a failure. Its statement inside braces on
		// the same line counts as multiple statements.
		assertEquals(List.of("MultipleStatementsPerLineCheck 1: Multiple statements in single line"),
				findingsOfAll("{ println 'block' }\n"));
	}

	/** Code that keeps the rules: braced bodies, one statement per line, closures on one line, exits at the end. */
	@Test
	void noViolations() throws CheckException {
		// The slashy string /a\/b/ and the divisions sum / 2 / 1 both contain slashes, and neither
		// may give a finding. The shebang, the import alias, the closure on one line, the return
		// in a case and the call chain broken before the dot are accepted as well.
		assertEquals(List.of(), findingsOfAll("""
				#!/usr/bin/env groovy
				import static java.lang.Math.max as mx

				def total(List<Integer> values) {
				    def sum = 0
				    for (v in values) {
				        sum += v
				    }
				    values.each { v -> println v }
				    def slashy = /a\\/b/
				    def ratio = sum / 2 / 1
				    switch (sum) {
				        case 1:
				            return 1
				        default:
				            println 'other'
				    }
				    sum
				        .toString()
				    return mx(sum, 1)
				}
				println total([1, 2])
				"""));
	}

	/** Runs all checks on the Groovy code and returns the findings as "check line: message". */
	private static List<String> findingsOfAll(String code) throws CheckException {
		// The check name is part of each result because several checks are compared in one list.
		return findingsNamingCheck(CHECKS, ELanguage.GROOVY, "src/greeter.groovy", code);
	}
}
