package eu.galriro.check.kotlin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.clike.AvoidVariableAssignmentToItselfCheck;
import eu.galriro.check.cross_language.UnreachableCodeAfterExitStatementCheck;
import eu.galriro.check.formatting.LongLineCheck;
import eu.galriro.check.formatting.MultipleStatementsPerLineCheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.general.MissingCodeCheck;

/** Tests the checks declared for Kotlin on Kotlin code. */
class KotlinChecksTest extends CheckTestBase {

	/** The checks declared for Kotlin. */
	private static final List<Class<? extends CheckImplementationBase>> CHECKS = List.of(
			AvoidVariableAssignmentToItselfCheck.class, LongLineCheck.class, MultipleStatementsPerLineCheck.class,
			UnreachableCodeAfterExitStatementCheck.class, MissingCodeCheck.class);

	/** Each check reports its rule once in code that breaks them all; a file of comments has no code. */
	@Test
	void violations() throws CheckException {
		// The !! after total does not hide the self-assignment. Findings come in the order of
		// CHECKS, so the long line is listed before the line with two statements.
		assertEquals(List.of("6: `total` is assigned to itself", "12: Violation of Line length of 120: 138",
				"11: Multiple statements in single line", "9: Unreachable code after exit statement"),
				findings(CHECKS, ELanguage.KOTLIN, "src/Counter.kt", """
				package demo

				class Counter(val start: Int) {
				    fun count(n: Int): Int {
				        var total = n
				        total = total!!
				        if (total > 0) {
				            return total
				            println(total)
				        }
				        println(total); println(n)
				        return total + "this line is far too long for the limit of the check, since it goes on and on and on and on, until it ends".length
				    }
				}
				"""));
		assertEquals(List.of("-1: File does not contain any code"),
				findings(CHECKS, ELanguage.KOTLIN, "src/Empty.kt", "/* nothing /* nested */ yet */\n"));
	}

	/**
	 * Code that keeps the rules has no findings: a val may shadow what it is assigned, named arguments and a return
	 * after an elvis are no findings, and constructor properties may share a line.
	 */
	@Test
	void compliantCode() throws CheckException {
		// Each line here is a near miss for one check. val step = step declares a new name, and
		// start = start is a named argument. Code after ?: return, or after the return in a when
		// branch, is still reachable.
		assertEquals(List.of(), findings(CHECKS, ELanguage.KOTLIN, "src/Counter.kt", """
				import kotlin.math.*

				class Counter(val start: Int, val step: Int) {
				    fun count(n: Int?, step: Int): Int {
				        val step = step
				        val total = n
				            ?: return start
				        n ?: return 0
				        println(total)
				        when (total) {
				            1 -> return 1
				            else -> println(Range(start = start))
				        }
				        listOf(1, 2).forEach { value ->
				            println(value)
				        }
				        return total
				    }
				}
				"""));
	}
}
