package eu.galriro.check.go;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.cross_language.UnreachableCodeAfterExitStatementCheck;
import eu.galriro.check.formatting.LongLineCheck;
import eu.galriro.check.formatting.MultipleStatementsPerLineCheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.general.MissingCodeCheck;

/** Tests the checks declared for Go on Go code. */
class GoChecksTest extends CheckTestBase {

	/** The checks declared for Go. */
	private static final List<Class<? extends CheckImplementationBase>> CHECKS = List.of(LongLineCheck.class,
			MultipleStatementsPerLineCheck.class, UnreachableCodeAfterExitStatementCheck.class,
			MissingCodeCheck.class);

	/** Each check reports its rule once in code that breaks them all; a file of comments has no code. */
	@Test
	void violations() throws CheckException {
		assertEquals(List.of("12: Violation of Line length of 120: 122", "10: Multiple statements in single line",
				"12: Unreachable code after exit statement"),
				findings(CHECKS, ELanguage.GO, "src/sum.go", """
				package main

				import "fmt"

				func sum(values []int) int {
					total := 0
					for _, v := range values {
						total += v
					}
					fmt.Println(total); fmt.Println(len(values))
					return total
					fmt.Println("this line is far too long for the limit of the check, since it goes on and on and on and on, until it ends")
				}
				"""));
		// A Go file with only a package comment and no package clause has no code.
		assertEquals(List.of("-1: File does not contain any code"),
				findings(CHECKS, ELanguage.GO, "src/doc.go", "// Package doc has no code.\n"));
	}

	/** Code that keeps the rules has no findings: statements end at line breaks after operands only. */
	@Test
	void compliantCode() throws CheckException {
		// A break after the operator += continues the statement on the next line, and a raw string
		// may span lines. Neither gives a finding. The return inside a case and the return at the
		// end of the function are followed by no code in their blocks.
		assertEquals(List.of(), findings(CHECKS, ELanguage.GO, "src/sum.go", """
				package main

				import (
					"fmt"
				)

				func sum(values []int) int {
					total := 0
					for _, v := range values {
						total +=
							v
					}
					switch total {
					case 0:
						return 0
					default:
						fmt.Println(`a raw
				string`)
					}
					defer func() {
						fmt.Println(total)
					}()
					return total
				}
				"""));
	}
}
