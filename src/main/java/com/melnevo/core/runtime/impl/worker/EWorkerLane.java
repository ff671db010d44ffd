package com.melnevo.core.runtime.impl.worker;

/**
 * The lanes of the worker threads. Each trigger runs in a lane; a worker of the {@link #DEFAULT} lane runs jobs of any
 * lane, a worker of another lane only jobs of its own lane, so that these jobs are not held up by a long analysis.
 */
public enum EWorkerLane {

	/** The lane of the analysis triggers; its workers run jobs of all lanes. */
	DEFAULT,

	/** The lane of the privileged triggers (e.g. rollbacks or jobs requested by users). */
	PRIVILEGED;

	/** Returns whether a worker of this lane runs a job of the given lane. */
	public boolean runsJobsOf(EWorkerLane jobLane) {
		// A default-lane worker takes jobs of every lane, but a privileged worker never takes a
		// default-lane job, so a long analysis cannot occupy it.
		return this == DEFAULT || this == jobLane;
	}
}
