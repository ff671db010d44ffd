/*
 * Rejects every uploaded file, deleted or not, whose path no remaining connector includes.
 */
package com.melnevo.service.precommit.filters;

import com.melnevo.service.precommit.RepositoryConnectorShallowConfig;

import java.util.List;
import java.util.Optional;

import org.conqat.engine.index.shared.PreCommit3Result.EPrecommit3ErrorType;
import org.conqat.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.conqat.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Checks if all files match an include-exclude pattern from any of the relevant configurations.
 */
@NullMarked
public class PathIncludesExcludesFilter extends ConnectorDependentPerFileFilterBase {

	public PathIncludesExcludesFilter(List<RepositoryConnectorShallowConfig> connectorConfigs) {
		super(connectorConfigs);
	}

	@Override
	protected Optional<PreCommit3ErrorDetail> getFileSpecificError(CodeUniformPath uniformPath,
																   @Nullable String content) {
		// A single including connector is enough, so a path excluded by one connector but included
		// by another passes. Content is never looked at, which is why deletions are checked as
		// well.
		boolean included = getConnectorConfigs().stream()
				.anyMatch(connectorConfig -> connectorConfig.includesPath(uniformPath));
		if (included) {
			return Optional.empty();
		}

		// Each unmatched path yields its own error, so the caller receives one entry per rejected
		// file.
		String message = "%s is excluded by project project include/exclude-path pattern.".formatted(uniformPath);
		return Optional.of(PreCommit3ErrorDetail.createErrorForFile(
				EPrecommit3ErrorType.FILE_EXCLUDED_BY_PROJECT_CONFIGURATION, message, uniformPath,
				true));
	}
}
