package com.melnevo.service.precommit.filters;

import java.util.List;
import java.util.Map;

import org.conqat.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.conqat.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A filter applied to the data uploaded with a pre-commit.
 */
@NullMarked
public interface IPreCommitUploadDataFilter {
	/**
	 * Checks if the pre-commit-upload-data is acceptable for processing. Returns the detected errors, which is empty
	 * if the data is acceptable.
	 */
	List<PreCommit3ErrorDetail> check(Map<CodeUniformPath, @Nullable String> uploadData);
}
