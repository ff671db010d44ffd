/*
 * Rejects added or modified files whose content is excluded by some connector that includes their
 * path. Deleted files always pass.
 */
package com.melnevo.service.precommit.filters;

import com.melnevo.service.precommit.RepositoryConnectorShallowConfig;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.conqat.engine.index.shared.PreCommit3Result.EPrecommit3ErrorType;
import org.conqat.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.conqat.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Checks if any included files match a content-exclude pattern.
 */
@NullMarked
public class ContentExcludesFilter extends ConnectorDependentPerFileFilterBase {

	/**
	 * Constructor.
	 */
	public ContentExcludesFilter(List<RepositoryConnectorShallowConfig> connectorConfigs) {
		super(connectorConfigs);
	}

	@Override
	protected Optional<PreCommit3ErrorDetail> getFileSpecificError(CodeUniformPath uniformPath,
																   @Nullable String content) {
		// Null content marks a deleted file, which has no content to test.
		boolean isDeletion = content == null;
		if (isDeletion) {
			return Optional.empty();
		}

		// Only connectors that include the path are consulted. If none includes it, noneMatch on
		// the empty stream returns true and the file passes this check.
		Stream<RepositoryConnectorShallowConfig> includingConnectors = getConnectorConfigs().stream()
				.filter(connectorConfig -> connectorConfig.includesPath(uniformPath));
		// One including connector that excludes the content is enough to reject the file. For
		// example, with two including connectors where only one matches the content, the result is
		// still an error.
		boolean included = includingConnectors.noneMatch(connectorConfig -> connectorConfig.isContentExcluded(content));
		if (included) {
			return Optional.empty();
		}

		String message = "%s is excluded by project content-exclude pattern.".formatted(uniformPath);
		return Optional.of(PreCommit3ErrorDetail.createErrorForFile(
				EPrecommit3ErrorType.FILE_EXCLUDED_BY_PROJECT_CONFIGURATION, message, uniformPath,
				true));
	}
}
