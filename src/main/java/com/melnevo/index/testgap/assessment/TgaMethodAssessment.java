package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodInfo;

/**
 * The states of one method for each {@link ETgaAssessmentType}, given the baseline timestamp and the timestamp at
 * which tests last executed it. The method changed if its last change lies after the baseline; it is an addition if
 * it was added after the baseline; a change is tested if tests executed the method at or after its last change. It
 * was executed in the time frame if tests executed it after the baseline.
 */
public class TgaMethodAssessment {

	/** The test gap state. */
	private final ETestGapState testGapState;

	/** The execution state. */
	private final ETestGapState executionState;

	/** The churn state. */
	private final ETestGapState churnState;

	/** Assesses the method; a last test timestamp of 0 means never executed. */
	public TgaMethodAssessment(MethodInfo method, long baselineTimestamp, long lastTestTimestamp) {
		// Strictly after: a change at exactly the baseline timestamp counts as unchanged.
		boolean changed = method.getLastInfoUpdateCommit().getTimestamp() > baselineTimestamp;
		boolean added = method.getAdditionTimestamp() > baselineTimestamp;
		// 0 means never executed, so it never counts as tested. Baseline 100, added 150, last
		// change 200: a test at 200 gives TESTED_ADDITION, one at 190 UNTESTED_ADDITION.
		boolean tested = lastTestTimestamp > 0
				&& lastTestTimestamp >= method.getLastInfoUpdateCommit().getTimestamp();
		if (!changed) {
			churnState = ETestGapState.UNCHANGED;
			testGapState = ETestGapState.UNCHANGED;
		} else if (added) {
			// Churn ignores executions, so every change is untested.
			churnState = ETestGapState.UNTESTED_ADDITION;
			testGapState = tested ? ETestGapState.TESTED_ADDITION : ETestGapState.UNTESTED_ADDITION;
		} else {
			churnState = ETestGapState.UNTESTED_CHANGE;
			testGapState = tested ? ETestGapState.TESTED_CHANGE : ETestGapState.UNTESTED_CHANGE;
		}
		// Independent of changes: any execution strictly after the baseline counts, for changed
		// and unchanged methods alike.
		executionState = lastTestTimestamp > baselineTimestamp ? ETestGapState.EXECUTED : ETestGapState.NOT_EXECUTED;
	}

	/** Returns the state of the method for the assessment type. */
	public ETestGapState getStateForAssessmentType(ETgaAssessmentType type) {
		return switch (type) {
			case TEST_GAP -> testGapState;
			case EXECUTION_ONLY -> executionState;
			case CHURN -> churnState;
		};
	}
}
