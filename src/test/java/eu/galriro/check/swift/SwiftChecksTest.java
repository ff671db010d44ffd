package eu.galriro.check.swift;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the Swift checks. */
class SwiftChecksTest extends CheckTestBase {

	/**
	 * An explicit internal is reported, except as setter restriction of a public property and in an extension with
	 * explicit access modifier.
	 */
	@Test
	void redundantInternalModifier() throws CheckException {
		assertEquals(List.of("1: Redundant `internal` modifier: Foo", "2: Redundant `internal` modifier: count",
				"4: Redundant `internal` modifier: run", "6: Redundant `internal` modifier: x"),
				findings(SwiftRedundantInternalModifierCheck.class, ELanguage.SWIFT, "src/a.swift", """
						internal class Foo {
						    internal var count: Int = 0
						    public internal(set) var total = 1
						    @objc internal func run() {
						        // internal here is a comment
						        internal let x = "internal \\(count)"
						        print(x)
						    }
						}
						public extension Foo {
						    internal func helper() {}
						}
						"""));
	}
}
