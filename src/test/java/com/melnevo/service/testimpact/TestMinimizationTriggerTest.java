package com.melnevo.service.testimpact;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.SelectedTest;

/** The selection rules of the test minimization. */
class TestMinimizationTriggerTest {

	/**
	 * The tests and COVERAGE are paired by index: the test at position i covers the methods at
	 * position i.
	 */
	private static final List<SelectedTest> TESTS = List.of(test("slow", 400), test("fast", 100), test("same", 100),
			test("other", 0), test("none", 10));

	private static final List<Set<MethodId>> COVERAGE = List.of(methods("a", "b", "c", "d"), methods("a", "b"),
			methods("a", "b"), methods("e"), methods());

	/**
	 * New methods per millisecond rank (a test of no duration counts one); a test adding nothing (a duplicate, one
	 * without coverage) is dropped; a test that no longer fits into the budget is skipped for one that does.
	 */
	@Test
	void selection() {
		// A budget of 0 limits nothing. Worked order: other (1 method, 0 ms counted as 1) ranks 1
		// per ms, fast 2/100, then slow adds only c and d. same and none add nothing, so they are
		// dropped.
		assertEquals(List.of("other:1", "fast:2", "slow:2"), ranked(TestMinimizationTrigger.select(TESTS, COVERAGE, 0)));
		// With a budget of 450, other (0) and fast (100) fit, but adding slow would reach 500.
		// slow is skipped.
		assertEquals(List.of("other:1", "fast:2"), ranked(TestMinimizationTrigger.select(TESTS, COVERAGE, 450)));
		// Here slow (4/400) and half (2/200) both rank 0.01 per ms. slow is taken first, and half
		// then adds nothing.
		assertEquals(List.of("other:1", "slow:4"), ranked(TestMinimizationTrigger.select(
				List.of(TESTS.get(0), TESTS.get(3), test("half", 200)), List.of(COVERAGE.get(0), COVERAGE.get(3),
						methods("a", "b")), 0)));
	}

	private static List<String> ranked(List<SelectedTest> tests) {
		// Gives "path:number", where the number counts the methods the test newly covers at its
		// place in the selection.
		return tests.stream().map(test -> test.uniformPath() + ":" + test.additionallyCoveredMethods()).toList();
	}

	private static SelectedTest test(String name, long durationMs) {
		return SelectedTest.withoutRanking(name, "unit", durationMs);
	}

	private static Set<MethodId> methods(String... names) {
		Set<MethodId> methods = new HashSet<>();
		for (String name : names) {
			methods.add(new MethodId("src/A.java#" + name + "#0"));
		}
		return methods;
	}
}
