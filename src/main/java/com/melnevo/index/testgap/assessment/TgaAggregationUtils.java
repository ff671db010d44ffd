package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;

import java.util.List;

/** Aggregates the states of assessed methods. */
public final class TgaAggregationUtils {

	/**
	 * Static helpers only.
	 */
	private TgaAggregationUtils() {
	}

	/** Returns the number of test gaps (untested additions and changes) among the methods. */
	public static int countTestGaps(List<AssessedMethodData> methods) {
		// Counts by the TEST_GAP state whatever the request's type.
		return (int) methods.stream().filter(TgaAggregationUtils::isTestGap).count();
	}

	/**
	 * Returns the share of gaps for the assessment type: of the changed methods those that are test gaps
	 * ({@link ETgaAssessmentType#TEST_GAP}), of all methods those not executed
	 * ({@link ETgaAssessmentType#EXECUTION_ONLY}) or those changed ({@link ETgaAssessmentType#CHURN}); 0 if there are
	 * no methods to relate to.
	 */
	public static double calculateRatio(ETgaAssessmentType type, AssessedTgaData data) {
		List<AssessedMethodData> methods = data.getMethods();
		// Changed means not gray, i.e. changed after the baseline. With 10 methods, 4 changed and
		// 1 gap: TEST_GAP gives 0.25, CHURN 0.4.
		long changed = data.filterByGrayState(true).size();
		return switch (type) {
			case TEST_GAP -> ratio(countTestGaps(methods), changed);
			case EXECUTION_ONLY -> ratio(methods.stream().filter(method -> method.getAssessment()
					.getStateForAssessmentType(type) == ETestGapState.NOT_EXECUTED).count(), methods.size());
			case CHURN -> ratio(changed, methods.size());
		};
	}

	/** Returns the ratio of the count to the total, 0 for no total. */
	private static double ratio(long count, long total) {
		// No methods to relate to yields 0 rather than NaN.
		if (total == 0) {
			return 0;
		}
		return (double) count / total;
	}

	/** Returns whether the method is a test gap. */
	private static boolean isTestGap(AssessedMethodData method) {
		ETestGapState state = method.getAssessment().getStateForAssessmentType(ETgaAssessmentType.TEST_GAP);
		return state == ETestGapState.UNTESTED_ADDITION || state == ETestGapState.UNTESTED_CHANGE;
	}
}
