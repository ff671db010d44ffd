package com.melnevo.service.testgap.table;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The number of methods in each state of an assessment type.
 *
 * @param stateCounts the number of methods by state (states without methods are left out)
 */
public record TgaAssessment(@JsonProperty("stateCounts") Map<ETestGapState, Integer> stateCounts)
		implements ITgaTableValue {

	/** Counts the states of the methods for the assessment type. */
	public static TgaAssessment create(ETgaAssessmentType type, List<AssessedMethodData> methods) {
		// EnumMap keeps the counts in the declaration order of the states. States that no method
		// has get no entry, and an empty method list gives an empty map.
		Map<ETestGapState, Integer> counts = new EnumMap<>(ETestGapState.class);
		for (AssessedMethodData method : methods) {
			// Each method counts once, under its state for the given assessment type.
			counts.merge(method.getAssessment().getStateForAssessmentType(type), 1, Integer::sum);
		}
		return new TgaAssessment(counts);
	}
}
