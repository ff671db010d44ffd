package com.melnevo.core.analysis.configuration;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.core.runtime.impl.scheduling.Scheduler;

import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Creates projects from their configuration: runs the {@link ProjectConfigurationHooks} on it, validates its
 * connectors and stores the project's {@link ProjectInfo} in the {@link ProjectIndex}, its
 * {@link ProjectConfiguration} in its {@link MetaIndex} and the triggers of its connectors in its
 * {@link TriggerIndex}; refreshes the configuration and triggers of existing projects.
 */
public class ProjectCreator {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The storage. */
	private final IndexLayer indexLayer;

	/** The context the configurations are set up in. */
	private final ConfigurationInitializationContext context;

	/** Constructor. */
	public ProjectCreator(IndexLayer indexLayer, String username, EInitializationReason reason)
			throws StorageException {
		this.indexLayer = indexLayer;
		this.context = new ConfigurationInitializationContext(username, indexLayer,
				indexLayer.openGlobalIndex(ExternalCredentialsIndex.class), reason);
	}

	/**
	 * Creates the project of the configuration under a new internal id and returns it. Fails if one of its public ids
	 * is taken, the hooks reject the configuration or a connector is invalid; then nothing is stored.
	 */
	public ProjectInfo createProject(ProjectConfiguration configuration)
			throws StorageException, ProjectConfigurationException {
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		// Checked before the hooks run and before anything is written, so a taken id is rejected
		// without side effects.
		checkPublicIdsFree(projectIndex, configuration, null);
		// Always a fresh random id; the configuration never sets it.
		InternalProjectId internalId = new InternalProjectId(UUID.randomUUID().toString());
		ProjectCreationProxy proxy = new ProjectCreationProxy(internalId, configuration);
		// Hooks run before the connector list is read, so connectors they add are validated too.
		ProjectConfigurationHooks.getInstance().configureProject(proxy, context);
		List<ConnectorConfiguration> connectors = configuration.getConnectors();
		for (int i = 0; i < connectors.size(); i++) {
			// The first invalid connector fails the call; nothing has been written yet.
			ConnectorUtils.loadAndValidateConnector(connectors.get(i), context, internalId, i).configureProject(proxy);
		}

		PublicProjectId primaryId = configuration.getPrimaryPublicId();
		// A first entry without default branch; the branch is read from the meta index only after
		// the configuration is stored there, and the entry is then replaced.
		projectIndex.updateProjectInfo(new ProjectInfo(internalId, configuration.getPublicIds(), primaryId.toString(),
				null, null, false, false));
		for (int i = 0; i < proxy.getIndexes().size(); i++) {
			// Opens each (class, store name) pair the connectors added; the opened index itself is
			// not kept.
			indexLayer.openNonCommitResolvingProjectStorageSystem(internalId)
					.openProjectIndex(proxy.getIndexes().getFirst(i), proxy.getIndexes().getSecond(i), null);
		}
		MetaIndex metaIndex = indexLayer.openNonHistorizedProjectIndex(MetaIndex.class, internalId);
		// Holds the hooks' changes too, since the proxy works on this same object.
		metaIndex.setValue(configuration, ProjectConfiguration.class);
		TriggerIndex triggerIndex = indexLayer.openNonHistorizedProjectIndex(TriggerIndex.class, internalId);
		for (TriggerDescription trigger : proxy.getTriggers()) {
			triggerIndex.setTrigger(trigger);
		}
		// Read only after the configuration is in the meta index.
		String defaultBranch = metaIndex.getDefaultBranchName();
		ProjectInfo project = new ProjectInfo(internalId, configuration.getPublicIds(), primaryId.toString(),
				defaultBranch, defaultBranch, false, false);
		projectIndex.updateProjectInfo(project);
		// A running scheduler may have read the project before its triggers were stored.
		Scheduler.getRunning().ifPresent(scheduler -> scheduler.getSchedulingData().invalidateProject(internalId));
		LOGGER.info("Created project " + primaryId + " (" + internalId + ") for " + context.getUsername());
		return project;
	}

	/**
	 * Fails if a public id of the configuration belongs to a project other than the one of the internal id
	 * ({@code null}: to any project).
	 */
	private static void checkPublicIdsFree(ProjectIndex projectIndex, ProjectConfiguration configuration,
			@Nullable InternalProjectId internalId) throws StorageException, ProjectConfigurationException {
		for (PublicProjectId publicId : configuration.getPublicIds()) {
			// An id owned by the project itself passes. With a null internal id, equals(null) is
			// false for every owner, so any owner makes the id taken.
			if (projectIndex.tryResolveProject(publicId).filter(other -> !other.getInternalId().equals(internalId))
					.isPresent()) {
				throw new ProjectConfigurationException("The project id " + publicId + " is taken.");
			}
		}
	}

	/**
	 * Stores the changed configuration of the existing project of its primary public id and sets up its triggers
	 * again: the {@link ProjectConfigurationHooks} run on it unless skipped, its connectors are loaded (and validated
	 * unless skipped), and their triggers replace those of the same ids. Triggers that the configuration no longer
	 * creates are removed if asked for, else kept. If asked for, fails if a public id of the configuration belongs to
	 * another project. The scheduler reads the project's triggers anew.
	 */
	public void refreshProject(ProjectConfiguration configuration, boolean skipConfigurationHooks,
			boolean skipConnectorValidation, boolean removeOutdatedTriggers, boolean checkPublicIds)
			throws StorageException, ProjectConfigurationException {
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		// Only the primary public id locates the project; the other public ids are checked only
		// when asked.
		ProjectInfo project = projectIndex.tryResolveProject(configuration.getPrimaryPublicId())
				.orElseThrow(() -> new ProjectConfigurationException(
						"The project " + configuration.getPrimaryPublicId() + " does not exist."));
		InternalProjectId internalId = project.getInternalId();
		if (checkPublicIds) {
			checkPublicIdsFree(projectIndex, configuration, internalId);
		}
		ProjectCreationProxy proxy = new ProjectCreationProxy(internalId, configuration);
		if (!skipConfigurationHooks) {
			ProjectConfigurationHooks.getInstance().configureProject(proxy, context);
		}
		List<ConnectorConfiguration> connectors = configuration.getConnectors();
		for (int i = 0; i < connectors.size(); i++) {
			ConnectorDescriptorBase descriptor;
			if (skipConnectorValidation) {
				// Even without validation the connector is loaded, so an unknown connector type
				// still fails.
				descriptor = ConnectorUtils.loadConnector(connectors.get(i), context, internalId);
			} else {
				descriptor = ConnectorUtils.loadAndValidateConnector(connectors.get(i), context, internalId, i);
			}
			descriptor.configureProject(proxy);
		}

		indexLayer.openNonHistorizedProjectIndex(MetaIndex.class, internalId).setValue(configuration,
				ProjectConfiguration.class);
		TriggerIndex triggerIndex = indexLayer.openNonHistorizedProjectIndex(TriggerIndex.class, internalId);
		if (removeOutdatedTriggers) {
			// Removes every trigger, not only outdated ones; those the configuration still creates
			// are set again below.
			triggerIndex.removeAllTriggers();
		}
		for (TriggerDescription trigger : proxy.getTriggers()) {
			triggerIndex.setTrigger(trigger);
		}
		// Runs even if no trigger changed, so the scheduler never keeps triggers read before this
		// refresh.
		Scheduler.getRunning().ifPresent(scheduler -> scheduler.getSchedulingData().invalidateProject(internalId));
		LOGGER.info("Refreshed project " + configuration.getPrimaryPublicId() + " (" + internalId + ") for "
				+ context.getUsername());
	}
}
