package com.melnevo.index.precommit;

import com.melnevo.core.analysis.configuration.ProjectConfigurationHooks;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.findings.CheckAnalysisStep;
import com.melnevo.index.repository.RepositoryChangeIndex;

import java.util.List;
import java.util.UUID;

/**
 * Gives each project with a repository connector the steps that analyse its pre-commit uploads like any commit: the
 * {@link PreCommitUploadChangeRetriever} (started by each upload) adds the staging commits to the pre-commit commit
 * tree, the change persister of the pre-commit uploads schedules the {@link PreCommitUploadContentUpdater} for each,
 * and that the {@link CheckAnalysisStep}.
 */
public final class PreCommitConfigurator {

	/** The id under which the configurator is registered. */
	private static final UUID PROJECT_CONFIGURATOR_UUID = UUID.fromString("0c4f6f2e-5b8e-4d55-9a43-2f7f2d1e8a61");

	/**
	 * Only static registration is offered; no instances.
	 */
	private PreCommitConfigurator() {
	}

	/** Registers the configurator with the {@link ProjectConfigurationHooks}. */
	public static void registerProjectConfigurationHooks() {
		// The hook's context is not used. The configuration depends only on the new project
		// configuration.
		ProjectConfigurationHooks.getInstance().registerConfigurator(PROJECT_CONFIGURATOR_UUID,
				(proxy, context) -> configureProject(proxy));
	}

	private static void configureProject(ProjectCreationProxy proxy) {
		// A project without a connector that has a repository type gets no pre-commit steps and no
		// pre-commit indexes.
		if (proxy.getNewProjectConfiguration().getConnectors().stream()
				.noneMatch(connector -> connector.getRepositoryType().isPresent())) {
			return;
		}
		String connectorId = EExternalUploadType.PRE_COMMIT.getConnectorId();
		TriggerBuilder retriever = new TriggerBuilder(PreCommitUploadChangeRetriever.class);
		TriggerBuilder persister = new TriggerBuilder(EExternalUploadType.PRE_COMMIT.getChangePersisterClass(),
				connectorId);
		// The persister schedules the pre-commit content updater for each commit instead of a
		// repository one.
		persister.setTriggerParameter(ChangePersisterAnalysisStep.CONTENT_UPDATER_CLASS_PARAMETER,
				PreCommitUploadContentUpdater.class.getName());
		TriggerBuilder contentUpdater = new TriggerBuilder(PreCommitUploadContentUpdater.class, connectorId);
		// Once a commit's content is stored, the checks run on it.
		contentUpdater.setTriggerParameter(ChangeProcessorAnalysisStep.NEXT_STEP_CLASS_PARAMETER,
				CheckAnalysisStep.class.getName());
		TriggerBuilder checks = new TriggerBuilder(CheckAnalysisStep.class, connectorId);
		// Every step gets the same connector id and the pre-commit names of the commit tree and
		// change index. They then read and write the pre-commit data rather than that of a
		// repository connector.
		for (TriggerBuilder trigger : List.of(retriever, persister, contentUpdater, checks)) {
			trigger.setTriggerParameter(ChangePersisterAnalysisStep.CONNECTOR_IDENTIFIER_PARAMETER, connectorId);
			trigger.setDynamicIndexName(CommitTreeIndex.class, CommitTreeIndex.createIndexName(connectorId));
			trigger.setDynamicIndexName(RepositoryChangeIndex.class, RepositoryChangeIndex.createIndexName(connectorId));
			proxy.addTrigger(trigger.build());
		}
		// The project gets these two dynamic indexes under the same names the triggers refer to.
		proxy.addIndex(CommitTreeIndex.class, CommitTreeIndex.createIndexName(connectorId));
		proxy.addIndex(RepositoryChangeIndex.class, RepositoryChangeIndex.createIndexName(connectorId));
	}
}
