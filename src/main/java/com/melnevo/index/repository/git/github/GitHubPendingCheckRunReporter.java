/*
 * Marks pull request heads as being analysed by posting one "in progress" check run per matching
 * project. The constructor scans every project's configuration once and keeps the pairs of project
 * and GitHub connector whose repository name matches. reportAnalysisInProgress then posts a run
 * for each pair. The run is named by the project's primary public id and sent to that connector's
 * server. Projects configured after construction are not seen until a new reporter is built.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.in_progress_reporting.AnalysisInProgressReporter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

/**
 * Posts an "in progress" check run on a pull request's head for each project with a GitHub connector of the
 * repository, named after the project.
 */
public class GitHubPendingCheckRunReporter extends AnalysisInProgressReporter {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IndexLayer indexLayer;

	private final PlatformRepositoryIdentifier repository;

	/** The GitHub connectors of the repository with their projects. */
	private final PairList<ProjectInfo, ConnectorConfiguration> connectors = new PairList<>();

	/** Constructor. */
	public GitHubPendingCheckRunReporter(IndexLayer indexLayer, PlatformRepositoryIdentifier repository)
			throws StorageException, ProjectConfigurationException {
		// All matching pairs are collected here, so the reporter is bound to the configuration at
		// construction time.
		this.indexLayer = indexLayer;
		this.repository = repository;
		// Visits every project on the server, not only those known to use this repository.
		for (ProjectInfo project : indexLayer.openGlobalIndex(ProjectIndex.class).getAllProjectInfos()) {
			ProjectConfiguration configuration = indexLayer.openProjectIndex(project, MetaIndex.class, null)
					.getValue(ProjectConfiguration.class);
			// Projects without a stored configuration contribute no connectors.
			if (configuration == null) {
				continue;
			}
			// Connectors are found by the readable name of the GITHUB connector type.
			for (ConnectorConfiguration connector : configuration
					.getConnectorsByName(ERepositoryConnector.GITHUB.getReadableName())) {
				// Names match ignoring case, so "Owner/Repo" equals "owner/repo". A project with
				// two matching connectors adds two pairs, and each posts a run with the same name.
				if (repository.asRepositoryName().equalsIgnoreCase(connector.getOptionValue("Repository name"))) {
					connectors.add(project, connector);
				}
			}
		}
	}

	@Override
	public void reportAnalysisInProgress(String headRevision, MergeRequestIdentifier mergeRequest)
			throws ConnectorNotAvailableException, ServiceCallException, StorageException {
		// Checked before any call, so a repository without connectors fails clearly instead of
		// silently posting nothing.
		if (connectors.isEmpty()) {
			throw new ConnectorNotAvailableException("No GitHub connector of " + repository);
		}
		for (int i = 0; i < connectors.size(); i++) {
			// The check run type and name match those of the vote posted later by
			// GitHubMergeRequestAnnotationTrigger for the same project. The summary embeds the
			// merge request identifier's string form.
			CheckRun checkRun = CheckRun.builder(ECheckRunType.ANALYSIS,
					connectors.getFirst(i).getPrimaryPublicId().toString(), headRevision, "").setInProgress()
					.withInProgressOutputSummary("Analysis of merge request " + mergeRequest + " in progress").build();
			// Each pair uses its own connector's server URL. A failing post throws out of the
			// loop, so later pairs get no run.
			new GitHubAppBasedRepositoryAccessHelper<>(connectors.getSecond(i).getOptionValue("GitHub Server URL"),
					repository.asRepositoryName(), indexLayer.openGlobalStorageSystem(), ServiceCallException::new,
					LOGGER).createGitHubPullRequestClient().createCheckRun(repository, checkRun);
		}
	}
}
