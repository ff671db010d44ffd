/*
 * Shared base for per-file filters that judge uploads against repository connector settings. The
 * constructor keeps only connectors that can take part in pre-commit. When none remain, check
 * refuses the whole upload with a single file-independent error. Otherwise it hands off to the
 * per-file loop of the parent class, where subclasses read the kept configs through
 * getConnectorConfigs.
 */
package com.melnevo.service.precommit.filters;

import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.service.precommit.RepositoryConnectorShallowConfig;

import java.util.List;
import java.util.Map;

import org.conqat.engine.index.shared.PreCommit3Result.EPrecommit3ErrorType;
import org.conqat.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.conqat.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Base class for {@link IPreCommitUploadDataFilter}s that check multiple files against connector-specific settings.
 */
@NullMarked
public abstract class ConnectorDependentPerFileFilterBase extends PerFileFilterBase {

	private final List<RepositoryConnectorShallowConfig> connectorConfigs;

	protected ConnectorDependentPerFileFilterBase(List<RepositoryConnectorShallowConfig> connectorConfigs) {
		// Source-library connectors and connectors whose type is ignored by pre-commit are
		// dropped. A config without a repository type is kept, because the empty Optional defaults
		// to false.
		this.connectorConfigs = connectorConfigs.stream()
				.filter(config -> !config.sourceLibraryConnector)
				.filter(config -> !config.getRepositoryType().map(ERepositoryConnector::isIgnoredByPreCommit3).orElse(false))
				.toList();
	}

	@Override
	public List<PreCommit3ErrorDetail> check(Map<CodeUniformPath, @Nullable String> uploadData) {
		if (connectorConfigs.isEmpty()) {
			return List.of(
					PreCommit3ErrorDetail.createFileIndependentError(EPrecommit3ErrorType.NO_VALID_CONNECTOR,
							"The project has no connector which accepts pre-commits.", true)
			);
		}

		return super.check(uploadData);
	}

	protected List<RepositoryConnectorShallowConfig> getConnectorConfigs() {
		return connectorConfigs;
	}
}
