package eu.galriro.check.ocaml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.formatting.LongLineCheck;
import eu.galriro.check.formatting.MultipleStatementsPerLineCheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the checks declared for OCaml on OCaml code. */
class OCamlChecksTest extends CheckTestBase {

	/** The checks declared for OCaml. */
	private static final List<Class<? extends CheckImplementationBase>> CHECKS = List.of(LongLineCheck.class,
			MultipleStatementsPerLineCheck.class);

	/** Each check reports its rule in code that breaks it. */
	@Test
	void violations() throws CheckException {
		// No MissingCodeCheck is declared for OCaml. The ;; ending the first definition is no
		// second statement, but the ; between two calls is.
		assertEquals(List.of("3: Violation of Line length of 120: 141", "2: Multiple statements in single line"),
				findings(CHECKS, ELanguage.OCAML, "src/main.ml", """
				let square x = x * x;;
				let () = print_string "a"; print_string "b"
				let s = "a line that goes on and on and on and on and on and on and on and on and on and on and on and on, far beyond the limit of the check"
				"""));
	}

	/**
	 * Code that keeps the rules has no findings: the elements of lists and records are no statements, and each
	 * definition that starts a line starts a statement.
	 */
	@Test
	void compliantCode() throws CheckException {
		// Semicolons inside [ ] and { } separate elements. The quote in 'a is a type variable, not
		// a character literal, and the Java escape leaves '\n' in the source.
		assertEquals(List.of(), findings(CHECKS, ELanguage.OCAML, "src/main.ml", """
				(* A comment (* nested *) *)
				let l = [1; 2; 3]
				let r = { x = 1; y = 2 }
				let c = 'a' and d = '\\n'
				type 'a tree = Leaf | Node of 'a tree * 'a * 'a tree
				let f x =
				  let y = x in
				  y + 1
				"""));
	}

}
