/*
 * Rejects each added or modified file whose UTF-8 encoded size exceeds a byte limit. Deletions are
 * skipped.
 */
package com.melnevo.service.precommit.filters;

import java.util.Optional;

import org.conqat.engine.index.shared.PreCommit3Result.EPrecommit3ErrorType;
import org.conqat.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.conqat.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Filter for limiting the file size of an uploaded file.
 */
@NullMarked
public class FileSizeLimitFilter extends PerFileFilterBase {

	private final long maxFileSize;

	/**
	 * Constructor.
	 */
	public FileSizeLimitFilter(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	@Override
	protected Optional<PreCommit3ErrorDetail> getFileSpecificError(CodeUniformPath uniformPath,
																   @Nullable String content) {
		boolean isDeletion = content == null;
		if (isDeletion) {
			return Optional.empty();
		}

		// The size is summed per code point without encoding the string. Because codePoints joins
		// surrogate pairs, a supplementary character counts 4 bytes rather than 3 plus 3.
		int size = countUtf8Bytes(content);
		if (size <= maxFileSize) {
			return Optional.empty();
		}

		// Sizes are shown in kB at 1000 bytes per kB, so 2500 bytes appear as 2.5 kB.
		String message = "File %s is with %s kB too large. The maximum allowed filesize is %s kB."
				.formatted(uniformPath, size / 1000.0, maxFileSize / 1000.0);
		return Optional.of(PreCommit3ErrorDetail.createErrorForFile(EPrecommit3ErrorType.FILE_SIZE_LIMIT,
				message, uniformPath,
				true));
	}

	private static int countUtf8Bytes(CharSequence string) {
		return string.codePoints()
				.map(FileSizeLimitFilter::countUtf8Bytes)
				.sum();
	}

	/**
	 * The byte count follows the UTF-8 length ranges: up to 0x7F takes 1 byte, up to 0x7FF takes
	 * 2, up to 0xFFFF takes 3, and anything above takes 4. For example, 'é' (0xE9) counts 2.
	 */
	private static int countUtf8Bytes(int codePoint) {
		if (codePoint <= 0x7F) {
			return 1;
		} else if (codePoint <= 0x7FF) {
			return 2;
		} else if (codePoint <= 0xFFFF) {
			return 3;
		} else {
			return 4;
		}
	}
}
