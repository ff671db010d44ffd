package com.melnevo.core.analysis.trigger;

/**
 * Marks an analysis step whose queued jobs announce the analysis of their commit: later commits of the branch wait
 * until such a job has run, as it schedules further jobs for its commit.
 */
public interface IPreAnnouncingAnalysisStep {
	// marker
}
