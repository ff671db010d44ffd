package com.melnevo.service.precommit;

import com.melnevo.index.precommit.PreCommitUploadData;
import com.melnevo.index.precommit.PrecommitStatisticsIndex;
import com.melnevo.service.precommit.filters.FileCountLimitFilter;
import com.melnevo.service.precommit.filters.FileSizeLimitFilter;
import com.melnevo.service.precommit.filters.IPreCommitUploadDataFilter;
import com.melnevo.service.precommit.filters.RateLimitFilter;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.conqat.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.uniformpath.CodeUniformPath;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Applies the limits of pre-commit uploads through the upload filters: the number of added or changed files, the
 * size of each file and the time since the user's last upload to the project.
 */
public final class PreCommitLimitsChecker {

	/** The number of added or changed files an upload may have. */
	static final long MAX_FILE_COUNT = 100;

	/** The size of a file in UTF-8 bytes that an upload may have. */
	static final long MAX_FILE_SIZE = 1_000_000;

	/** The time that must pass between two uploads of a user to a project. */
	static final Duration RATE_LIMIT = Duration.ofSeconds(5);

	private PreCommitLimitsChecker() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the errors of the upload that exceed a limit, empty if it keeps them all. */
	public static List<PreCommit3ErrorDetail> getLimitViolations(String username, PublicProjectId projectId,
			PreCommitUploadData uploadData, GlobalStorageSystem globalStorageSystem) throws StorageException {
		// Deleted paths are put after the uploaded contents, so a path that is both changed and
		// deleted ends up as a deletion (null content). Raw paths that resolve to the same code
		// path collapse into one entry, and the last one put wins.
		Map<CodeUniformPath, @Nullable String> files = new HashMap<>();
		uploadData.getUniformPathToContentMap()
				.forEach((path, content) -> files.put(UniformPath.parse(path).resolveToCodePath(), content));
		uploadData.getDeletedUniformPaths()
				.forEach(path -> files.put(UniformPath.parse(path).resolveToCodePath(), null));

		// The list is mutable because the rate limit filter may be appended below.
		List<IPreCommitUploadDataFilter> filters = new ArrayList<>(
				List.of(new FileCountLimitFilter(MAX_FILE_COUNT), new FileSizeLimitFilter(MAX_FILE_SIZE)));
		// The rate limit filter is added only when a previous upload is recorded, so a user's
		// first upload to a project is never rate-limited.
		Optional<Instant> lastUpload = globalStorageSystem.openGlobalIndex(PrecommitStatisticsIndex.class)
				.getLastUploadTime(username, projectId);
		lastUpload.ifPresent(last -> filters.add(new RateLimitFilter(last, Instant.now(), RATE_LIMIT)));

		List<PreCommit3ErrorDetail> errors = new ArrayList<>();
		// Every filter runs and their errors are concatenated, so the result lists all exceeded
		// limits, not just the first.
		for (IPreCommitUploadDataFilter filter : filters) {
			errors.addAll(filter.check(files));
		}
		return errors;
	}
}
