package eu.galriro.check.rust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.clike.AvoidVariableAssignmentToItselfCheck;
import eu.galriro.check.formatting.LongLineCheck;
import eu.galriro.check.formatting.MultipleStatementsPerLineCheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.general.MissingCodeCheck;

/** Tests the Rust checks. */
class RustMoreChecksTest extends CheckTestBase {

	/** The checks declared for Rust. */
	private static final List<Class<? extends CheckImplementationBase>> CHECKS = List.of(
			AvoidVariableAssignmentToItselfCheck.class, LongLineCheck.class, MultipleStatementsPerLineCheck.class,
			RustMacroTranscriberSemicolonCheck.class, MissingCodeCheck.class);

	/** The message of the macro transcriber check. */
	private static final String TRANSCRIBER_MESSAGE = "Macro transcriber should not end with a semicolon. "
			+ "Callers typically add their own semicolon, resulting in a double semicolon.";

	/** Each check declared for Rust reports its rule's violation; a file of comments only has no code. */
	@Test
	void violations() throws CheckException {
		assertEquals(List.of("AvoidVariableAssignmentToItselfCheck 10: `total` is assigned to itself",
				"AvoidVariableAssignmentToItselfCheck 11: `self.count` is assigned to itself",
				"LongLineCheck 17: Violation of Line length of 120: 130",
				"MultipleStatementsPerLineCheck 12: Multiple statements in single line",
				"RustMacroTranscriberSemicolonCheck 3: " + TRANSCRIBER_MESSAGE), findingsOfAll("""
						use std::collections::HashMap;

						macro_rules! log { ($x:expr) => { println!("{}", $x); }; }

						struct Counter { count: u32 }

						impl Counter {
						    fn reset(&mut self, limit: u32) -> u32 {
						        let mut total = limit;
						        total = total;
						        self.count = self.count;
						        let a = 1; let b = 2;
						        total + a + b
						    }
						}

						const TEXT: &str = "%s";
						""".formatted("x".repeat(108))));
		// Code in comments only yields a single file-level finding, line -1.
		assertEquals(List.of("MissingCodeCheck -1: File does not contain any code"),
				findingsOfAll("// fn unused() {}\n/* let x = 1; */\n"));
	}

	/**
	 * Code that keeps the rules: shadowing let bindings, field init shorthand and named macro arguments; single
	 * expression blocks and block expressions within a statement on one line; struct fields on one line.
	 */
	@Test
	void noViolations() throws CheckException {
		// Each construct here is close to a violation but must stay unreported. Examples are let x
		// = x, the field x: x, a named macro argument, and one-line blocks inside a statement.
		assertEquals(List.of(), findingsOfAll("""
				macro_rules! square { ($x:expr) => { $x * $x } }

				struct Point { x: i32, y: i32 }

				impl Point {
				    fn new(x: i32, y: i32) -> Self {
				        let x = x;
				        Self { x: x, y }
				    }

				    fn describe(&self, flag: bool) -> String {
				        let v = if flag { 1 } else { 2 };
				        let w = unsafe { helper() };
				        let doubled: Vec<i32> = (0..3).map(|i| i * 2).collect();
				        match v {
				            1 => println!("{x}", x = x),
				            _ => {}
				        }
				        if flag { log(v) }
				        format!("{} {} {}", square!(v), w, doubled.len())
				    }
				}
				"""));
	}

	/** Runs all checks declared for Rust on the code and returns the findings as "check line: message". */
	private static List<String> findingsOfAll(String code) throws CheckException {
		// The check's name prefixes each finding so that several checks can be told apart in one
		// list.
		return findingsNamingCheck(CHECKS, ELanguage.RUST, "src/lib.rs", code);
	}

	/**
	 * A macro is reported once on its macro_rules token if an arm's transcriber ends with a semicolon, also inside a
	 * trailing repetition and before a comment, but not if the semicolon is nested in a block or the definition is
	 * malformed.
	 */
	@Test
	void macroTranscriberSemicolon() throws CheckException {
		String message = "Macro transcriber should not end with a semicolon. "
				+ "Callers typically add their own semicolon, resulting in a double semicolon.";
		assertEquals(List.of("1: " + message, "5: " + message, "8: " + message),
				findings(RustMacroTranscriberSemicolonCheck.class, ELanguage.RUST, "src/lib.rs", """
						macro_rules! log { ($x:expr) => { println!("{}", $x); }; () => { println!(); } }
						macro_rules! block { ($x:expr) => {{ let v = $x; v }} }
						macro_rules! scoped { ($x:ident) => { { let $x = 1; } }; }
						macro_rules! twice [ ($e:expr) => ( $e + $e ) ];
						macro_rules! each {
						    ($($x:expr),*) => { $( drop($x); )* };
						}
						macro_rules! commented { ($x:expr) => { let _ = $x; /* done */ } }
						macro_rules! broken { ($x:expr) { $x; } }
						fn main() { let s = "macro_rules! no { () => { a; } }"; let c = 'a'; }
						"""));
	}
}
