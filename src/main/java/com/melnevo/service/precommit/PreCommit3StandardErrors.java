package com.melnevo.service.precommit;

import java.util.List;

import org.conqat.engine.index.shared.PreCommit3Result;
import org.conqat.engine.index.shared.PreCommit3Result.EPrecommit3ErrorType;
import org.conqat.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * The results of pre-commit requests that cannot be served at all: each carries one file-independent error that
 * invalidates the results, no token (there is nothing to poll) and no findings.
 */
public final class PreCommit3StandardErrors {

	private PreCommit3StandardErrors() {
		// This throws even when the constructor is reached by reflection, so no instance can ever
		// exist.
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the result of an upload while pre-commit analysis is switched off. */
	public static PreCommit3Result createPreCommitDisabledErrorResult() {
		return createErrorResult(EPrecommit3ErrorType.PRECOMMIT_DISABLED,
				"Pre-commit analysis is disabled on this server.");
	}

	/** Returns the result of an upload that the licence does not allow, with the licence check's message. */
	public static PreCommit3Result createLicenseViolationPreCommitAnalysisErrorResult(String licenseMessage) {
		return createErrorResult(EPrecommit3ErrorType.LICENSE_VIOLATION,
				"Pre-commit analysis is not available: " + licenseMessage);
	}

	/** Returns the result of a poll whose pre-commit branch was deleted or overwritten since the upload. */
	public static PreCommit3Result createResultForPreCommit3BranchMissingDuringPoll() {
		return createErrorResult(EPrecommit3ErrorType.PRECOMMIT_BRANCH_MISSING,
				"The pre-commit branch of this token was deleted or replaced by a newer upload. Please upload again.");
	}

	private static PreCommit3Result createErrorResult(EPrecommit3ErrorType type, String message) {
		// The token and the findings are null, not empty, so callers have nothing to poll with and
		// no findings list to iterate.
		return new PreCommit3Result(null,
				List.of(PreCommit3ErrorDetail.createFileIndependentError(type, message, true)), null);
	}
}
