package com.melnevo.core.analysis;

/** Hints on how the jobs of an {@link AnalysisStep} are scheduled. */
public enum EAnalysisStepParameter {

	/** Jobs of the step that wait together may run as one over the union of their input deltas. */
	MERGE_INPUT_DELTAS
}
