package com.melnevo.index.merge_request;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;

import java.util.Optional;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Helpers of the merge request triggers. */
public final class MergeRequestUtils {

	/**
	 * Utility class: instantiation fails even through reflection.
	 */
	private MergeRequestUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the analysed head commit of the merge request's source branch if the branch's analysis is live; for a
	 * cross-repository merge request the commit at which its fetched source head was processed.
	 */
	public static Optional<CommitDescriptor> retrieveMergeRequestHeadCommitIfLive(MergeRequest mergeRequest,
			RepositoryRevisionIndex repositoryRevisionIndex, BranchAnalysisStateIndex branchAnalysisStateIndex,
			@Nullable CrossRepositoryMergeRequestSourceBranch crossRepositorySourceBranch) throws StorageException {
		// For a cross-repository merge request, the analysis state of the source branch is not
		// consulted.
		if (crossRepositorySourceBranch != null) {
			return repositoryRevisionIndex.getFirstProcessedCommit(crossRepositorySourceBranch.headCommit());
		}
		AnalysisState state = branchAnalysisStateIndex.getAnalysisState(mergeRequest.getSourceBranch());
		// A branch with no state, or one whose analysis is not live, gives empty.
		if (state == null || !state.getState().isLive()) {
			return Optional.empty();
		}
		// A live state without an analysed commit also gives empty.
		return Optional.ofNullable(state.getAnalysedCommit());
	}

	/**
	 * Guesses the connector of the project that reads the repository: the first whose option "Repository name" (or,
	 * without one, "Repository identifier") is the repository name, ignoring case.
	 */
	public static Optional<ConnectorConfiguration> guessConnectorFromProject(ProjectStorageSystem projectStorageSystem,
			String repositoryName) throws StorageException {
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem);
		if (configuration == null) {
			return Optional.empty();
		}
		// A set "Repository name" option is used instead of the identifier even when it does not
		// match. The first match in configuration order is returned.
		return configuration.getConnectors().stream().filter(connector -> repositoryName.equalsIgnoreCase(
				connector.getOptionValue("Repository name") != null ? connector.getOptionValue("Repository name")
						: connector.getIdentifier())).findFirst();
	}
}
