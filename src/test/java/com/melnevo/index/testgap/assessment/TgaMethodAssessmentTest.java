package com.melnevo.index.testgap.assessment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.lib.commons.region.OffsetBasedRegion;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.junit.jupiter.api.Test;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodLocation;

/** The state rules of the test gap assessment, with the baseline at 100. */
class TgaMethodAssessmentTest {

	/**
	 * A change or execution counts only when it is strictly later than this.
	 */
	private static final long BASELINE = 100;

	/** Test gap and churn states: changed after the baseline, added after it, executed at or after the change. */
	@Test
	void testGapAndChurnStates() {
		// An update at the baseline itself still counts as unchanged.
		assertStates(ETestGapState.UNCHANGED, ETestGapState.UNCHANGED, method(50, 100), 0);
		assertStates(ETestGapState.UNTESTED_CHANGE, ETestGapState.UNTESTED_CHANGE, method(50, 150), 0);
		// A test at 149 ran before the change at 150, so the change stays untested; at 150 it
		// counts as tested.
		assertStates(ETestGapState.UNTESTED_CHANGE, ETestGapState.UNTESTED_CHANGE, method(50, 150), 149);
		// Churn ignores test execution, so the same change stays untested there.
		assertStates(ETestGapState.TESTED_CHANGE, ETestGapState.UNTESTED_CHANGE, method(50, 150), 150);
		// An addition at 120 is after the baseline, so the method counts as added rather than
		// changed.
		assertStates(ETestGapState.UNTESTED_ADDITION, ETestGapState.UNTESTED_ADDITION, method(120, 150), 0);
		assertStates(ETestGapState.TESTED_ADDITION, ETestGapState.UNTESTED_ADDITION, method(120, 150), 200);
	}

	/** A method counts as executed if tests ran it after the baseline, whether it changed or not. */
	@Test
	void executionStates() {
		// Execution must be after the baseline: 100 is not executed, 101 is.
		assertEquals(ETestGapState.NOT_EXECUTED, assess(method(50, 50), 100, ETgaAssessmentType.EXECUTION_ONLY));
		assertEquals(ETestGapState.EXECUTED, assess(method(50, 50), 101, ETgaAssessmentType.EXECUTION_ONLY));
		// An execution at 120, before the change at 150, still counts.
		assertEquals(ETestGapState.EXECUTED, assess(method(50, 150), 120, ETgaAssessmentType.EXECUTION_ONLY));
	}

	/** The ratios relate test gaps to changed methods and unexecuted or changed methods to all; 0 without any. */
	@Test
	void ratios() {
		// Of the four methods, two are changed or added and two are unchanged, and only the first
		// was executed. TEST_GAP is 1 gap / 2 changed = 0.5, EXECUTION_ONLY is 3 unexecuted / 4 =
		// 0.75 and CHURN is 2 changed / 4 = 0.5.
		AssessedTgaData data = new AssessedTgaData(List.of(data(method(50, 150), 150), data(method(120, 150), 0),
				data(method(50, 60), 0), data(method(50, 60), 0)));
		assertEquals(0.5, TgaAggregationUtils.calculateRatio(ETgaAssessmentType.TEST_GAP, data));
		assertEquals(0.75, TgaAggregationUtils.calculateRatio(ETgaAssessmentType.EXECUTION_ONLY, data));
		assertEquals(0.5, TgaAggregationUtils.calculateRatio(ETgaAssessmentType.CHURN, data));
		assertEquals(1, TgaAggregationUtils.countTestGaps(data.getMethods()));
		AssessedTgaData unchanged = new AssessedTgaData(List.of(data(method(50, 60), 70)));
		// With no changed method the ratio is 0, not a division by zero.
		assertEquals(0, TgaAggregationUtils.calculateRatio(ETgaAssessmentType.TEST_GAP, unchanged));
		assertEquals(List.of(), unchanged.filterByGrayState(true));
	}

	private static void assertStates(ETestGapState testGap, ETestGapState churn, MethodInfo method, long lastTest) {
		assertEquals(testGap, assess(method, lastTest, ETgaAssessmentType.TEST_GAP));
		assertEquals(churn, assess(method, lastTest, ETgaAssessmentType.CHURN));
	}

	private static ETestGapState assess(MethodInfo method, long lastTest, ETgaAssessmentType type) {
		return new TgaMethodAssessment(method, BASELINE, lastTest).getStateForAssessmentType(type);
	}

	private static AssessedTgaData.AssessedMethodData data(MethodInfo method, long lastTest) {
		return new AssessedTgaData.AssessedMethodData(method, BASELINE, lastTest, ETgaAssessmentType.TEST_GAP, null);
	}

	/** A method added at the addition timestamp whose code last changed at the update timestamp. */
	private static MethodInfo method(long addition, long update) {
		// Only the two timestamps vary; the update becomes the time of a commit on main.
		return new MethodInfo(new MethodLocation(UniformPath.parse("A.java"), new OffsetBasedRegion(0, 1)), "A.java#m#1",
				"m", 1, 1, "hash", addition, new CommitDescriptor("main", update),
				List.of());
	}
}
