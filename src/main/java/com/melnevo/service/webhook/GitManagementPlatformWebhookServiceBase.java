package com.melnevo.service.webhook;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.service.base.ApiBase;

import java.util.Optional;
import java.util.function.Predicate;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils.BiConsumerWithException;
import org.jspecify.annotations.Nullable;

/**
 * Base of the webhook routes of code collaboration platforms: finds the projects that analyse a repository (those
 * with a change retriever of the platform and a connector whose "Repository name" is the repository) and schedules
 * the merge request update triggers of its merge requests there.
 */
public abstract class GitManagementPlatformWebhookServiceBase extends ApiBase {

	/** The change retriever of the platform's connectors. */
	private final Class<? extends ChangeRetrieverAnalysisStep> changeRetrieverClass;

	/** Constructor. */
	protected GitManagementPlatformWebhookServiceBase(
			Class<? extends ChangeRetrieverAnalysisStep> changeRetrieverClass) {
		this.changeRetrieverClass = changeRetrieverClass;
	}

	/** Schedules the update trigger of the merge request in each project that analyses the repository. */
	protected void scheduleMergeRequestUpdateTriggers(String cloneUrl, String repositoryName, long mergeRequestId,
			String extraParameter, Class<? extends MergeRequestUpdateTriggerBase<?, ?, ?>> triggerClass,
			@Nullable CommitDescriptor schedulingCommit) throws StorageException {
		// No connector filter is passed. The identifier uses the repository name as given, and
		// schedulingCommit may be null.
		runForEachProjectWithRepository(repositoryName, (project, storageSystem) -> scheduleUpdate(project,
				new MergeRequestIdentifier(repositoryName, mergeRequestId), extraParameter, triggerClass,
				schedulingCommit), null);
	}

	/**
	 * Schedules the update triggers of the stored open merge requests of the repository whose source branch holds
	 * the commit, at the commit as analysed, in each project that analyses the repository.
	 */
	protected void scheduleMergeRequestUpdateTriggers(String cloneUrl, String repositoryName, String commitSha,
			String extraParameter, Class<? extends MergeRequestUpdateTriggerBase<?, ?, ?>> triggerClass)
			throws StorageException {
		runForEachProjectWithRepository(repositoryName, (project, storageSystem) -> {
			// Each project resolves the SHA in its own revision index; a project that has not
			// processed the commit is skipped.
			Optional<CommitDescriptor> commit = storageSystem.openProjectIndex(RepositoryRevisionIndex.class, null)
					.getFirstProcessedCommit(commitSha);
			if (commit.isEmpty()) {
				return;
			}
			for (MergeRequest mergeRequest : storageSystem.openProjectIndex(MergeRequestIndex.class, null)
					.getAllMergeRequests()) {
				// The repository name is compared ignoring case, as in the connector match, but
				// the source branch must equal the commit's branch exactly.
				if (mergeRequest.isOpen() && repositoryName.equalsIgnoreCase(mergeRequest.getRepositoryName())
						&& commit.get().getBranchName().equals(mergeRequest.getSourceBranch())) {
					// Scheduled at the commit as this project analysed it, so projects can get
					// different commits for the same SHA.
					scheduleUpdate(project, mergeRequest.identifier, extraParameter, triggerClass, commit.get());
				}
			}
		}, null);
	}

	private void scheduleUpdate(ProjectInfo project, MergeRequestIdentifier identifier, String extraParameter,
			Class<?> triggerClass, @Nullable CommitDescriptor schedulingCommit) throws StorageException {
		// The job description includes the identifier, so each scheduled job names its merge
		// request.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(),
				new JobDescriptor(project.getInternalId(), triggerClass, schedulingCommit,
						new MergeRequestUpdateTriggerBase.JobParameter(identifier, false, extraParameter),
						"Webhook event of merge request " + identifier));
	}

	/**
	 * Runs the action for each project with a change retriever of the platform and a connector whose "Repository
	 * name" is the repository (ignoring case) and that the filter (if any) accepts.
	 */
	protected void runForEachProjectWithRepository(String repositoryName,
			BiConsumerWithException<ProjectInfo, ProjectStorageSystem, StorageException> action,
			@Nullable Predicate<ConnectorConfiguration> connectorFilter) throws StorageException {
		for (ProjectInfo project : openGlobalIndex(ProjectIndex.class).getAllProjectInfos()) {
			// Indexes of this storage system are opened with a null access option throughout this
			// class.
			ProjectStorageSystem storageSystem = getIndexLayer()
					.openNonCommitResolvingProjectStorageSystem(project.getInternalId());
			ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(storageSystem);
			// Projects without a configuration, or without a trigger of the platform's change
			// retriever (compared by class name), are skipped.
			if (configuration == null || storageSystem.openProjectIndex(TriggerIndex.class, null).getAllTriggers()
					.stream().noneMatch(trigger -> trigger.getTriggerId().getTriggerClassName()
							.equals(changeRetrieverClass.getName()))) {
				continue;
			}
			// anyMatch runs the action at most once per project, even when several connectors name
			// the repository.
			if (configuration.getConnectors().stream()
					.anyMatch(connector -> repositoryName.equalsIgnoreCase(connector.getOptionValue("Repository name"))
							&& (connectorFilter == null || connectorFilter.test(connector)))) {
				// A StorageException from the action ends the loop, so later projects are not
				// processed.
				action.accept(project, storageSystem);
			}
		}
	}
}
