package com.melnevo.service.precommit.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.conqat.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.conqat.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Base class for {@link IPreCommitUploadDataFilter}s that check multiple files against the same criteria.
 */
@NullMarked
public abstract class PerFileFilterBase implements IPreCommitUploadDataFilter {

	@Override
	public List<PreCommit3ErrorDetail> check(Map<CodeUniformPath, @Nullable String> uploadData) {
		List<PreCommit3ErrorDetail> errors = new ArrayList<>();
		// Every file is checked and all errors are collected, so a single response can report
		// several rejected files.
		for (var file : uploadData.entrySet()) {
			getFileSpecificError(file.getKey(), file.getValue()).ifPresent(errors::add);
		}
		return errors;
	}

	/**
	 * Checks whether a file is acceptable for processing. Returns detailed error information if not, else
	 * {@link Optional#empty()}.
	 *
	 * @param content is {@code null} for deleted files.
	 */
	protected abstract Optional<PreCommit3ErrorDetail> getFileSpecificError(CodeUniformPath uniformPath,
																			@Nullable String content);
}
