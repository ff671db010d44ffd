package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.assessment.ETgaAssessmentType;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

/** How a test gap request assesses the methods: test gaps, or only test executions. */
public class TgaRequestAssessmentQueryOptions {

	/** Whether only test executions are assessed. */
	@QueryParam("execution-only")
	@Parameter(description = "Whether only test executions are assessed instead of test gaps.")
	private boolean executionOnly;

	/** Returns the assessment type. */
	public ETgaAssessmentType getAssessmentType() {
		// An absent or false "execution-only" parameter gives TEST_GAP; only an explicit true
		// gives EXECUTION_ONLY.
		if (executionOnly) {
			return ETgaAssessmentType.EXECUTION_ONLY;
		}
		return ETgaAssessmentType.TEST_GAP;
	}
}
