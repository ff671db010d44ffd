/*
 * Limits how many files a single pre-commit upload may add or modify. When the limit is exceeded,
 * it returns one file-independent error.
 */
package com.melnevo.service.precommit.filters;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.conqat.engine.index.shared.PreCommit3Result.EPrecommit3ErrorType;
import org.conqat.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.conqat.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Filter for limiting a pre-commit submission to a limited number of files.
 */
@NullMarked
public class FileCountLimitFilter implements IPreCommitUploadDataFilter {

	private final long maxFileCount;

	/**
	 * Constructor.
	 */
	public FileCountLimitFilter(long maxFileCount) {
		this.maxFileCount = maxFileCount;
	}

	@Override
	public List<PreCommit3ErrorDetail> check(Map<CodeUniformPath, @Nullable String> uploadData) {
		// Only non-null values are counted, so deletions never count toward the limit. For
		// example, three modified files and five deletions give a count of 3.
		long count = uploadData.entrySet().stream()
				.map(Map.Entry::getValue)
				.filter(Objects::nonNull)
				.count();
		// The limit is inclusive: with maxFileCount 10, exactly 10 files pass and 11 fail.
		if (count <= maxFileCount) {
			return Collections.emptyList();
		}

		String message = "Too many files. This Pre-Commit contains %d added or modified files, but only %d are allowed."
				.formatted(count, maxFileCount);
		return List.of(PreCommit3ErrorDetail.createFileIndependentError(EPrecommit3ErrorType.FILE_COUNT_LIMIT,
				message, true));
	}

}
