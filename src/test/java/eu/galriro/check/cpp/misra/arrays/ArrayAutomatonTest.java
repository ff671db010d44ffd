package eu.galriro.check.cpp.misra.arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

/** Tests the parsing of array initializations. */
class ArrayAutomatonTest {

	/** Parses the initialization (from the "=") of an array of ints with the given dimension sizes. */
	private static ArrayAutomaton parse(String initialization, int... sizes) {
		// Only the initializer from "=" on is scanned, with the element type fixed to PRIMITIVE.
		List<IToken> tokens = ScannerUtils.getTokens(initialization, ELanguage.C, "a.c");
		// An empty parse result fails the test at once, so every initialization used here must be
		// parsable.
		return ArrayAutomaton.parse(new ArrayAutomatonContext(tokens, EArrayType.PRIMITIVE, sizes)).orElseThrow();
	}

	/** Full, zero, partial and designated initializations, and the braced elements of an array of structs. */
	@Test
	void initializations() {
		assertTrue(parse("= {{1, 2, 3}, {4, 5, 6}}", 2, 3).isFullyInitialized());
		// "{0}" counts as initializing all 4 elements.
		assertTrue(parse("= {0}", 4).isFullyInitialized());
		assertFalse(parse("= {1, 2}", 3).isFullyInitialized());
		// Index 0 is designated twice.
		ArrayAutomaton designated = parse("= {[0] = 1, [2] = 2, [0] = 3}", 3);
		assertTrue(designated.isFullyInitialized());
		assertTrue(designated.anyMultipleInitialization());
		// The repeated index is reported as the index array {0}.
		assertArrayEquals(new int[] { 0 }, designated.getMultipleInitializations().getFirst());
		// Four flat values for a 2x2 array, without inner braces, give one token for a compound
		// finding.
		assertEquals(1, parse("= {1, 2, 3, 4}", 2, 2).getTokensToCreateCompoundFindingsFor().size());
		// With STRUCT elements, each braced group is one element, so two groups fill the size of
		// 2.
		List<IToken> structs = ScannerUtils.getTokens("= {{1, 2}, {3, 4}}", ELanguage.C, "a.c");
		assertTrue(ArrayAutomaton.parse(new ArrayAutomatonContext(structs, EArrayType.STRUCT, 2)).orElseThrow()
				.isFullyInitialized());
	}
}
