/*
 * Schedules merge-request update jobs with a force-vote reason for Git-hosting connectors. The
 * public entry point keeps only merge requests whose repository name matches the connector's
 * "Repository name" option, records a voting-relevant change timestamp for them in the merge
 * request index, then schedules one external job per merge request on the given index layer. Each
 * job names the trigger class chosen from the connector type, the latest known commit of the
 * source branch and a parameter carrying the identifier and, for GitHub, the server URL.
 */
package com.melnevo.service.merge_request.force_vote.strategy;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.merge_request.EMergeRequestUpdateTriggerSchedulingReason;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.gitea.GiteaMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.github.GitHubMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.mock_connector.ArtificialMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.scm_manager.ScmManagerMergeRequestUpdateTrigger;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;

public class GitMergeRequestVoteStrategy implements IMergeRequestForceVoteStrategy {

	private final InternalProjectId projectId;
	private final MergeRequestIndex mergeRequestIndex;
	private final CommitDescriptorIndex commitDescriptorIndex;
	/** The index layer to which to attach async jobs. */
	private final IndexLayer indexLayer;
	private final Logger logger;

	public GitMergeRequestVoteStrategy(InternalProjectId projectId,
	                                   MergeRequestIndex mergeRequestIndex,
	                                   CommitDescriptorIndex commitDescriptorIndex,
	                                   IndexLayer indexLayer,
	                                   Logger logger) {
		this.projectId = projectId;
		this.mergeRequestIndex = mergeRequestIndex;
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.indexLayer = indexLayer;
		this.logger = logger;
	}

	@Override
	public void forceVoteOnMergeRequests(List<MergeRequest> mergeRequests, ConnectorConfiguration connectorConfiguration) throws StorageException {
		// Only "Repository name" is compared here, with no fallback to "Repository identifier";
		// when the option is absent, equalsIgnoreCase(null) is false and no merge request passes
		// the filter.
		String repositoryName = connectorConfiguration.getOptionValue("Repository name");
		List<MergeRequest> connectorMergeRequests = CollectionUtils.filter(
				mergeRequests,
				mr -> mr.identifier.repositoryName().equalsIgnoreCase(repositoryName)
		);

		// The timestamp is written for the filtered merge requests before any job is scheduled.
		mergeRequestIndex.addVotingRelevantChangeTimestamp(connectorMergeRequests);
		forceVoteOnMergeRequestsInternal(connectorMergeRequests, connectorConfiguration);
	}

	private void forceVoteOnMergeRequestsInternal(List<MergeRequest> mergeRequests, ConnectorConfiguration connectorConfiguration) throws StorageException {
		// A connector without a resolvable repository type aborts the whole batch with a
		// StorageException before any job is scheduled.
		ERepositoryConnector connectorType = connectorConfiguration
				.getRepositoryType()
				.orElseThrow(() -> new StorageException("Connector type '%s' not supported.".formatted(connectorConfiguration.getRawType())));
		for (MergeRequest mergeRequest : mergeRequests) {
			// The extra parameter depends only on the connector, so every merge request in the
			// loop gets the same value.
			var extraParam = getExtraJobParameter(connectorConfiguration, connectorType);
			MergeRequestUpdateTriggerBase.JobParameter parameter = new MergeRequestUpdateTriggerBase.JobParameter(mergeRequest.identifier, true, extraParam);
			// When the source branch has no known commit, the job is still scheduled, with a null
			// commit.
			CommitDescriptor schedulingCommit = commitDescriptorIndex.getLatestCommitForBranch(mergeRequest.sourceBranch).orElse(null);
			var job = new JobDescriptor(
					projectId,
					getTriggerClass(connectorType),
					schedulingCommit,
					parameter,
					EMergeRequestUpdateTriggerSchedulingReason.FORCE_VOTE.format(mergeRequest.identifier.id()));
			// A scheduling failure is caught and logged per merge request, so the remaining merge
			// requests are still scheduled and the caller sees no exception.
			try {
				ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, job);
			} catch (StorageException e) {
				logger.atError()
						.withThrowable(e)
						.log("Failed to re-vote on merge request {} in repository {}",
								mergeRequest.identifier.id(),
								mergeRequest.identifier.repositoryName());
			}
		}
	}

	/**
	 * Only GitHub connectors supply an extra value, their "GitHub Server URL" option; every other
	 * type yields null.
	 */
	private static String getExtraJobParameter(ConnectorConfiguration connectorConfiguration, ERepositoryConnector connectorType) {
		if (connectorType == ERepositoryConnector.GITHUB) {
			return connectorConfiguration.getOptionValue("GitHub Server URL");
		}
		return null;
	}

	/**
	 * Returns the {@link MergeRequestUpdateTriggerBase} implementation used to schedule voting for the given connector type.
	 */
	private static Class<? extends MergeRequestUpdateTriggerBase<?, ?, ?>> getTriggerClass(ERepositoryConnector connectorType) {
		// The service creates this strategy only for the eight types listed, so its own switch
		// never routes another type into the default branch here.
		return switch (connectorType) {
			case GITLAB -> GitLabMergeRequestUpdateTrigger.class;
			case GITHUB -> GitHubMergeRequestUpdateTrigger.class;
			case BITBUCKET -> BitbucketCloudMergeRequestUpdateTrigger.class;
			case BITBUCKET_SERVER -> BitbucketServerMergeRequestUpdateTrigger.class;
			case GITEA -> GiteaMergeRequestUpdateTrigger.class;
			case SCM_MANAGER -> ScmManagerMergeRequestUpdateTrigger.class;
			case AZURE_DEVOPS_GIT -> AzureDevOpsGitMergeRequestUpdateTrigger.class;
			case ARTIFICIAL_MERGE_REQUEST -> ArtificialMergeRequestUpdateTrigger.class;
			default ->
					throw new IllegalArgumentException("Unsupported connector type. It must be one of [AZURE_DEVOPS_GIT, BITBUCKET, BITBUCKET_SERVER, GITEA, GITHUB, GITLAB, SCM_MANAGER]");

		};
	}
}
