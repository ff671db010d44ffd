/*
 * Refuses a pre-commit that adds or modifies files when it arrives sooner than a fixed duration
 * after the previous upload. Both timestamps and the limit are fixed at construction, so an
 * instance judges exactly one upload.
 */
package com.melnevo.service.precommit.filters;

import java.time.Duration;
import java.time.Instant;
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
 * Rate limiting to prevent a user from sending more than one pre-commit in a set duration.
 */
@NullMarked
public class RateLimitFilter implements IPreCommitUploadDataFilter {

	private final Instant lastUpload;
	private final Instant currentUpload;
	private final Duration rateLimit;

	public RateLimitFilter(Instant lastUpload, Instant currentUpload, Duration rateLimit) {
		this.lastUpload = Objects.requireNonNull(lastUpload);
		this.currentUpload = Objects.requireNonNull(currentUpload);
		this.rateLimit = Objects.requireNonNull(rateLimit);
	}

	@Override
	public List<PreCommit3ErrorDetail> check(Map<CodeUniformPath, @Nullable String> uploadData) {
		// Uploads made up only of deletions are exempt from the limit. An empty map is exempt too,
		// since allMatch on an empty stream is true.
		if (uploadData.values().stream().allMatch(Objects::isNull)) {
			return Collections.emptyList();
		}

		Duration durationSinceLastUpload = Duration.between(lastUpload, currentUpload);
		// Reaching the limit exactly is allowed. With a 60s limit, an upload 60s after the last
		// one is accepted, and one 59s after is refused.
		if (durationSinceLastUpload.compareTo(rateLimit) >= 0) {
			return Collections.emptyList();
		}

		// toSeconds truncates, so a gap of 59.8s is shown as 59s.
		String message = ("Pre-Commit is limited to use every %ds. For this project, you used it last time " +
				" %ds ago.").formatted(rateLimit.toSeconds(), durationSinceLastUpload.toSeconds());
		return List.of(PreCommit3ErrorDetail.createFileIndependentError(EPrecommit3ErrorType.USER_TIME_LIMIT, message, true));
	}
}
