package com.melnevo.index.repository.git.in_progress_reporting;

import org.conqat.engine.index.shared.MergeRequestIdentifier;

/** Reports to a code collaboration platform that the analysis of a merge request's head is in progress. */
public abstract class AnalysisInProgressReporter {

	/** Reports that the analysis of the merge request's head revision is in progress. */
	public abstract void reportAnalysisInProgress(String headRevision, MergeRequestIdentifier mergeRequest)
			throws Exception;

	/** Thrown if no project has a connector of the merge request's repository. */
	public static class ConnectorNotAvailableException extends Exception {

		/**
		 * Exceptions are serializable, so the class fixes its version.
		 */
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public ConnectorNotAvailableException(String message) {
			super(message);
		}
	}
}
