package org.conqat.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.conqat.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * The answer to a pre-commit upload or poll: the token to poll with (null once no further polling is needed), the
 * errors and warnings found for the upload, and the findings (null while the analysis is still running).
 */
public class PreCommit3Result {

	/** The token to poll the results with, or null if there is nothing to poll. */
	@JsonProperty("token")
	public final @Nullable String token;

	/** The errors and warnings found for the upload. */
	@JsonProperty("errorDetails")
	public final List<PreCommit3ErrorDetail> errorDetails;

	/** The findings, or null if not yet available. */
	@JsonProperty("findings")
	public final @Nullable List<TrackedFinding> findings;

	/** Constructor. */
	public PreCommit3Result(@Nullable String token, List<PreCommit3ErrorDetail> errorDetails,
			@Nullable List<TrackedFinding> findings) {
		// Both lists are kept as passed, not copied, so callers must not change them after handing
		// them in.
		this.token = token;
		this.errorDetails = errorDetails;
		this.findings = findings;
	}

	/** The kinds of errors and warnings a pre-commit upload can get. */
	public enum EPrecommit3ErrorType {
		/** No connector of the project accepts pre-commits. */
		NO_VALID_CONNECTOR,
		/** A file is excluded by the include/exclude or content-exclude patterns of the project. */
		FILE_EXCLUDED_BY_PROJECT_CONFIGURATION,
		/** The upload has more files than allowed. */
		FILE_COUNT_LIMIT,
		/** A file is larger than allowed. */
		FILE_SIZE_LIMIT,
		/** The user uploads more often than allowed. */
		USER_TIME_LIMIT,
		/** The branch named by the client is unknown; another branch is used instead. */
		BRANCH_UNKNOWN,
		/** The analysis of the project has not reached its live state. */
		ANALYSIS_NOT_LIVE,
		/** Pre-commit analysis is switched off on this server. */
		PRECOMMIT_DISABLED,
		/** The licence of the server does not allow pre-commit analysis. */
		LICENSE_VIOLATION,
		/** The pre-commit branch that a token names was deleted or overwritten since the token was handed out. */
		PRECOMMIT_BRANCH_MISSING
	}

	/**
	 * One error or warning of a pre-commit upload, either about one file ({@link #affectedUniformPath} set) or about
	 * the whole upload.
	 */
	public static class PreCommit3ErrorDetail {

		/** The kind of error. */
		@JsonProperty("errorType")
		public final EPrecommit3ErrorType errorType;

		/** The message shown to the user. */
		@JsonProperty("message")
		public final String message;

		/** The uniform path of the affected file, or null if the error concerns the whole upload. */
		@JsonProperty("affectedUniformPath")
		public final @Nullable String affectedUniformPath;

		/**
		 * Whether the results are invalid because of this error (the file, or for file-independent errors the whole
		 * upload, is not analysed), as opposed to a mere warning.
		 */
		@JsonProperty("resultsInvalid")
		public final boolean resultsInvalid;

		/**
		 * Private so that only the factories create details: a null path then always means the
		 * error concerns the whole upload.
		 */
		private PreCommit3ErrorDetail(EPrecommit3ErrorType errorType, String message,
				@Nullable String affectedUniformPath, boolean resultsInvalid) {
			this.errorType = errorType;
			this.message = message;
			this.affectedUniformPath = affectedUniformPath;
			this.resultsInvalid = resultsInvalid;
		}

		/** Creates an error that concerns the whole upload. */
		public static PreCommit3ErrorDetail createFileIndependentError(EPrecommit3ErrorType errorType, String message,
				boolean resultsInvalid) {
			return new PreCommit3ErrorDetail(errorType, message, null, resultsInvalid);
		}

		/** Creates an error for the file with the given uniform path. */
		public static PreCommit3ErrorDetail createErrorForFile(EPrecommit3ErrorType errorType, String message,
				String uniformPath, boolean resultsInvalid) {
			return new PreCommit3ErrorDetail(errorType, message, uniformPath, resultsInvalid);
		}

		/** Creates an error for the file with the given uniform path. */
		public static PreCommit3ErrorDetail createErrorForFile(EPrecommit3ErrorType errorType, String message,
				UniformPath uniformPath, boolean resultsInvalid) {
			// Uses the path's string form, so both overloads yield the same detail for the same
			// file.
			return createErrorForFile(errorType, message, uniformPath.toString(), resultsInvalid);
		}

		/** Returns whether this error concerns the whole upload and stops its analysis. */
		public boolean isFileIndependentAbortionError() {
			// A file-independent warning (resultsInvalid false) does not abort, and neither does
			// any error tied to a file, even if it invalidates that file's results.
			return affectedUniformPath == null && resultsInvalid;
		}

		@Override
		public String toString() {
			// Gives e.g. "FILE_SIZE_LIMIT (src/A.java): too large" for a file, or
			// "PRECOMMIT_DISABLED: off" for the whole upload.
			return errorType + (affectedUniformPath == null ? "" : " (" + affectedUniformPath + ")") + ": " + message;
		}
	}
}
