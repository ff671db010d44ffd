package com.melnevo.index.architecture.external;

import com.melnevo.core.analysis.configuration.ProjectConfigurationHooks;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.repository.RepositoryChangeIndex;

import java.util.List;
import java.util.UUID;

/**
 * Gives each project the steps that make its architecture uploads upload commits: the
 * {@link ExternalArchitectureUploadChangeRetriever} (started by each upload) adds them to the commit tree of the
 * architecture uploads, and the change persister of the architecture uploads schedules the
 * {@link ArchitectureUploadContentUpdater} for each.
 */
public final class ArchitectureUploadConfigurator {

	/** The id under which the configurator is registered. */
	private static final UUID PROJECT_CONFIGURATOR_UUID = UUID.fromString("7d1e3b52-9a0c-4f7e-8c21-5b6a4e0d9f13");

	/**
	 * Private, because the class is used only through its static methods.
	 */
	private ArchitectureUploadConfigurator() {
	}

	/** Registers the configurator with the {@link ProjectConfigurationHooks}. */
	public static void registerProjectConfigurationHooks() {
		// The fixed UUID identifies this configurator among the registered ones.
		ProjectConfigurationHooks.getInstance().registerConfigurator(PROJECT_CONFIGURATOR_UUID,
				(proxy, context) -> configureProject(proxy));
	}

	private static void configureProject(ProjectCreationProxy proxy) {
		String connectorId = EExternalUploadType.ARCHITECTURE.getConnectorId();
		TriggerBuilder retriever = new TriggerBuilder(ExternalArchitectureUploadChangeRetriever.class);
		TriggerBuilder persister = new TriggerBuilder(EExternalUploadType.ARCHITECTURE.getChangePersisterClass(),
				connectorId);
		// Tells the persister which step to schedule for each upload commit it processes.
		persister.setTriggerParameter(ChangePersisterAnalysisStep.CONTENT_UPDATER_CLASS_PARAMETER,
				ArchitectureUploadContentUpdater.class.getName());
		TriggerBuilder contentUpdater = new TriggerBuilder(ArchitectureUploadContentUpdater.class, connectorId);
		// All three steps get the same connector id and dynamic index names, so they read and
		// write the same commit tree and change index.
		for (TriggerBuilder trigger : List.of(retriever, persister, contentUpdater)) {
			trigger.setTriggerParameter(ChangePersisterAnalysisStep.CONNECTOR_IDENTIFIER_PARAMETER, connectorId);
			trigger.setDynamicIndexName(CommitTreeIndex.class, CommitTreeIndex.createIndexName(connectorId));
			trigger.setDynamicIndexName(RepositoryChangeIndex.class, RepositoryChangeIndex.createIndexName(connectorId));
			proxy.addTrigger(trigger.build());
		}
		// Creates the per-connector indexes that the dynamic index names of the triggers refer to.
		proxy.addIndex(CommitTreeIndex.class, CommitTreeIndex.createIndexName(connectorId));
		proxy.addIndex(RepositoryChangeIndex.class, RepositoryChangeIndex.createIndexName(connectorId));
	}
}
