package eu.galriro.check.rust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the Rust checks. */
class RustMoreChecksTest extends CheckTestBase {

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
