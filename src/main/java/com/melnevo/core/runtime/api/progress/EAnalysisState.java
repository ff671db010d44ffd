package com.melnevo.core.runtime.api.progress;

/** The state of the analysis of a project or of one of its branches. */
public enum EAnalysisState {

	/** The project is analysed for the first time and no commit of it is analysed yet. */
	INITIAL_ANALYSIS,

	/** The history is analysed: after the first analysed commit until caught up, or again after a rollback. */
	HISTORY_ANALYSIS,

	/** The analysis has caught up and follows new commits as they come. */
	LIVE_ANALYSIS;

	/** Returns whether the analysis has caught up with the newest commits. */
	public boolean isLive() {
		return this == LIVE_ANALYSIS;
	}

	/**
	 * Returns the state after a rollback of a project in the given state: a live analysis goes back to analysing
	 * history, the other states stay.
	 */
	public static EAnalysisState getAnalysisStateAfterRollback(EAnalysisState state) {
		// Only the live state changes. An initial analysis stays initial, since no commit of it
		// was analysed yet.
		if (state == LIVE_ANALYSIS) {
			return HISTORY_ANALYSIS;
		}
		return state;
	}
}
