/*
 * Posts a merge request vote to GitHub as a completed check run on the commit the vote is about.
 * The vote's commit is looked up in the project's repository revision index to get the revision
 * sent to GitHub. The connector, guessed from the project by repository name, gives the server
 * URL. The project's primary public id names the check run, and the approval decides its
 * conclusion. A missing revision or connector throws StorageException before anything is posted.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubBuildJob;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.persistence.store.StorageException;

/** Votes on GitHub pull requests with a completed check run on the analysed head commit. */
public class GitHubMergeRequestAnnotationTrigger
		extends MergeRequestAnnotationTriggerBase<GitHubPullRequest, GitHubBuildJob> {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected void postVote(MergeRequest mergeRequest, VotingRecord record)
			throws StorageException, ServiceCallException {
		// Keeps the known commit/revision pairs whose commit equals the vote's commit and takes
		// the first revision string. With no match this throws, so no vote is posted for a commit
		// the index does not know.
		String headSha = indexLayer.openProjectIndex(jobDescriptor.getInternalProjectId(),
				RepositoryRevisionIndex.class, null).getAllKnownRepositoryRevisions()
				.filter((commit, revision) -> commit.equals(record.commit())).getSecondList().stream().findFirst()
				.orElseThrow(() -> new StorageException("No revision known for " + record.commit())).revision();
		// The connector is needed only for its "GitHub Server URL". Without a connector for this
		// repository name there is no server to post to, hence the exception.
		ConnectorConfiguration connector = MergeRequestUtils.guessConnectorFromProject(
				indexLayer.openNonCommitResolvingProjectStorageSystem(jobDescriptor.getInternalProjectId()),
				mergeRequest.getRepositoryName()).orElseThrow(() -> new StorageException(
						"No connector of repository " + mergeRequest.getRepositoryName()));
		// The same value names the in-progress check run of GitHubPendingCheckRunReporter, so both
		// runs of one project on a commit share a name.
		String context = indexLayer.openGlobalIndex(ProjectIndex.class)
				.resolveProject(jobDescriptor.getInternalProjectId()).getPrimaryPublicId().toString();
		// An approved record maps to SUCCESS and any other to FAILURE. The record's message
		// becomes the output summary.
		CheckRun checkRun = CheckRun.builder(ECheckRunType.ANALYSIS, context, headSha, "")
				.withConclusion(record.approved() ? CheckRun.Conclusion.SUCCESS : CheckRun.Conclusion.FAILURE)
				.withOutputSummary(record.message()).build();
		// A new App-based helper and client are built on every vote; none is cached. The
		// repository name is split into owner and name for the REST call, and failures surface as
		// ServiceCallException.
		new GitHubAppBasedRepositoryAccessHelper<>(connector.getOptionValue("GitHub Server URL"),
				mergeRequest.getRepositoryName(), indexLayer.openGlobalStorageSystem(), ServiceCallException::new,
				LOGGER).createGitHubPullRequestClient()
				.createCheckRun(PlatformRepositoryIdentifier.fromRepositoryName(mergeRequest.getRepositoryName()),
						checkRun);
	}
}
