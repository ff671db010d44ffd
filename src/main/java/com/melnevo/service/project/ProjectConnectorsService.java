/*
 * Serves a project's connectors as REST endpoints, with three flows that share the request's index
 * layer. The status endpoint gathers stored connector statuses, the project's connectors by
 * identifier, SAP connection state and configured SAP system ids, and hands them to
 * ProjectConnectorStatusInfoUtils to build the rows. The voting endpoint sets one option on every
 * connector that already has it, saves the whole project configuration once, and reports
 * per-connector validation failures together. The clone endpoint resolves a Git connector's local
 * clone directory, deletes it if present, and then schedules that connector's change synchronizer
 * so retrieval runs again.
 */
package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.conqat.engine.index.shared.RepositoryException;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.repository.git.EGitProtocol;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.GitUtils;
import com.melnevo.index.repository.git.common.EVotingConnectorOption;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectionStatusIndex;
import com.melnevo.index.repository.status.ProjectConnectorStatus;
import com.melnevo.index.repository.status.ProjectConnectorStatusIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.logging.ICriticalEventLogger;
import com.melnevo.service.repository.GitRepositoryConnectorUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.UnmodifiableList;
import org.conqat.lib.commons.filesystem.FileSystemUtils;
import org.conqat.lib.commons.io.SerializationUtils;
import org.conqat.lib.commons.js_export.ExportToTypeScript;

/**
 * This class represents the /projects/.../connectors REST resource
 */
@Path("api/projects/{project}/connectors")
public class ProjectConnectorsService extends ApiBase {

	/**
	 * Used by the clone-deletion flow to record whether a directory was removed or not found.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@SuppressWarnings("FieldCanBeLocal")
	@Context
	private ICriticalEventLogger criticalEventLogger;

	/** Returns the status details of all connectors in the project. */
	@GET
	@Path("statuses")
	@Operation(summary = "Get connector status details", description = "Returns detailed status information for each connector in a project. ABAP connectors produce two rows per connector: the connector's own (git-side) status, followed by a supplementary row marked with statusSource=SAP_CONNECTION that reports the SAP connection state.", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<ProjectConnectorStatusInfo> getProjectConnectorStatusDetails() throws StorageException {
		// Empty when the project has no stored configuration, so the status build still gets a
		// map.
		Map<String, ConnectorConfiguration> connectorsByIdentifier = collectConnectorsByIdentifier();
		List<ProjectConnectorStatus> statuses = openProjectIndex(ProjectConnectorStatusIndex.class, null)
				.getAllStatuses();
		SapConnectionStatusIndex sapConnectionStatusIndex = openGlobalIndex(SapConnectionStatusIndex.class);

		// Read from the global server options and passed to the builder together with the SAP
		// connection index.
		Set<String> knownSapSystemIds = AbapSystemDescription.getConfiguredSapSystemIds(
				openGlobalIndex(ServerOptionIndex.class));

		return ProjectConnectorStatusInfoUtils.buildStatusInfos(
				statuses,
				connectorsByIdentifier,
				sapConnectionStatusIndex,
				knownSapSystemIds);
	}

	/** Collects all connectors of the project keyed by identifier, or empty if no project configuration exists. */
	private Map<String, ConnectorConfiguration> collectConnectorsByIdentifier() throws StorageException {
		ProjectConfiguration projectConfiguration = openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectConfiguration.class);
		// A project without a stored ProjectConfiguration yields an immutable empty map instead of
		// a null.
		if (projectConfiguration == null) {
			return Map.of();
		}
		return projectConfiguration.getAllConnectorsByIdentifier();
	}

	/** Enable or disable the given kind of voting for all connectors of the project which support it. */
	@PUT
	@Path("voting-options/{votingOption}")
	@Operation(summary = "Enable or disable voting option", description = "Enable or disable the given kind of voting for all connectors of the project which support it.", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public void enableVotingOption(@PathParam("project") PublicProjectId projectId,
			@PathParam("votingOption") EVotingConnectorOption votingOption,
			@Parameter(description = "Whether to enable the given voting type for this project") @DefaultValue("true") @QueryParam("enable") boolean enable)
			throws StorageException {
		// The flag is used twice: as the option value ("true" or "false") and as the validate
		// switch. Enabling therefore validates every affected connector with the new value, while
		// disabling with enable=false writes "false" with no validation.
		updateOptionInAllConnectors(projectId, votingOption.getOptionName(), Boolean.toString(enable), enable);
	}

	/**
	 * Deletes the local Git clone of the main Git repository of a Git-based connector and schedules a retrieval so
	 * that the clone is recreated. This can be used to recover from a broken clone state that prevents the connector
	 * from running. It is not applicable to connectors which operate on a local Git repository.
	 */
	@DELETE
	@Path("{connectorId}/local-clone")
	@Operation(summary = "Delete the local Git clone of a connector", description = "Deletes the local Git clone directory of the given Git-based connector. Useful to recover from a broken clone state that prevents the connector from running. On the next analysis run, the clone is recreated, which may trigger a substantial rollback and a long reanalysis.", tags = "Project")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteLocalGitClone(@PathParam("project") PublicProjectId projectId,
			@PathParam("connectorId")
			@Parameter(description = "Identifier of the connector whose local clone should be deleted") String connectorId)
			throws StorageException, IOException, ProjectConfigurationException, RepositoryException {
		// The same index layer backs storage, connector loading, connection creation and
		// scheduling below.
		IndexLayer indexLayer = getIndexLayer();

		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		ProjectConfiguration projectConfiguration = projectStorageSystem.openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectConfiguration.class);

		ConnectorConfiguration connectorConfiguration;
		try {
			// An unknown identifier surfaces as NoSuchElementException and is mapped to a 404
			// response.
			connectorConfiguration = projectConfiguration.getConnectorByIdentifier(connectorId);
		} catch (NoSuchElementException e) {
			throw new NotFoundException("Connector '" + connectorId + "' not found in project.", e);
		}

		// Non-Git connectors are rejected with 400 before any connector is loaded.
		if (!connectorConfiguration.isGitBased()) {
			throw new BadRequestException("Connector '" + connectorId + "' is not a Git-based connector.");
		}

		// Initialization context for loading the descriptor, carrying the current user name, the
		// index layer and the external credentials index, with reason OTHER.
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(getUser().getUsername(),
				indexLayer, indexLayer.openGlobalIndex(ExternalCredentialsIndex.class),
				ConfigurationInitializationContext.EInitializationReason.OTHER);
		// The cast relies on the isGitBased check above; a loaded connector of another type would
		// fail here with ClassCastException.
		GitRepositoryConnectorDescriptor gitConnector = (GitRepositoryConnectorDescriptor) ConnectorUtils.loadConnector(
				connectorConfiguration, context, serviceInfo.getInternalId());

		if (GitUtils.getProtocolFromUrl(gitConnector.getRepositoryUri().toString()) == EGitProtocol.FILE) {
			throw new BadRequestException("Connector '" + connectorId
					+ "' uses a local Git repository (file://); the configured directory is the source repository, so there is"
					+ " no separate clone to delete.");
		}

		// Each connector has its own Git info index, whose name is derived from the connector
		// identifier.
		GitRepositoryInfoIndex gitInfoIndex = projectStorageSystem.openProjectIndex(GitRepositoryInfoIndex.class,
				GitRepositoryInfoIndex.createIndexName(connectorId), null);
		GitRepositoryConnector connector = GitRepositoryConnectorUtils.createGitRepositoryConnector(gitConnector,
				gitInfoIndex, projectId, connectorId, indexLayer);

		java.nio.file.Path localCloneDirectory;
		// The connection is opened only to learn where the main repository is cloned;
		// try-with-resources closes it before deletion, and only the path is kept.
		try (GitRepositoryConnection connection = GitRepositoryConnectorUtils.createGitRepositoryConnection(connector,
				indexLayer)) {
			localCloneDirectory = connection.getMainRepository().getLocalDirectory();
		}

		// A missing directory is not an error. In both branches the retrieval below is still
		// scheduled.
		if (Files.exists(localCloneDirectory)) {
			FileSystemUtils.deleteRecursively(localCloneDirectory);
			LOGGER.info("Deleted local Git clone directory '{}' for connector '{}' in project '{}'.",
					localCloneDirectory, connectorId, projectId);
			// The critical event is written only when a directory was actually deleted.
			criticalEventLogger.logCriticalEventMessage(serviceInfo.getInternalId(),
					"Local Git clone deletion event: connector '" + connectorId + "' (" + localCloneDirectory + ")");
		} else {
			LOGGER.info("No local Git clone directory found at '{}' for connector '{}' in project '{}'; nothing to delete.",
					localCloneDirectory, connectorId, projectId);
		}

		// Triggering this connector's change synchronizer starts a fresh retrieval, which
		// recreates the clone if it was deleted.
		ISchedulerCommunicator.getInstance().scheduleChangeSynchronizer(indexLayer, serviceInfo.getInternalId(),
				TriggerId.ofChangeSynchronizer(gitConnector.getChangeSynchronizer(), connectorId),
				SchedulingReason.of("Local Git clone deletion; triggering fresh retrieval"));
	}

	/**
	 * Sets or updates options on multiple connectors. Only connectors in the project which have the given option set
	 * get updated.
	 *
	 * @param validate If true, validates each connector before persisting changes. Throws a
	 *                 {@link BadRequestException} listing all failures if any validation fails.
	 */
	private void updateOptionInAllConnectors(PublicProjectId projectId, String optionName, String value,
			boolean validate) throws StorageException {
		IndexLayer indexLayer = getIndexLayer();

		// Credentials come from the global storage system; the context uses reason
		// PROJECT_CREATION.
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(getUser().getUsername(),
				indexLayer, globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);

		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		// This object is changed in place by setConnectorOptionIfExists and written back as a
		// whole below.
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		// Failures are collected, not thrown at once, so every connector is processed and all
		// errors are reported together.
		List<ProjectConfigurationException> configurationExceptions = new ArrayList<>();

		UnmodifiableList<ConnectorConfiguration> connectors = projectConfiguration.getConnectors();
		// An index loop because the connector's position is passed on to validation.
		for (int i = 0; i < connectors.size(); i++) {
			ConnectorConfiguration connector = connectors.get(i);
			try {
				setConnectorOptionIfExists(context, projectId, connector, optionName, value, i, validate);
			} catch (ProjectConfigurationException e) {
				// The failure is logged with its stack trace before being added to the response
				// list.
				LogManager.getLogger().warn("Connector validation failed: " + e.getMessage(), e);
				configurationExceptions.add(e);
			}
		}

		// Saved before any error is thrown, so connectors that passed keep their new value.
		// Example: three connectors, the second fails validation; the first and third are updated
		// and stored, and the caller gets 400 with one message.
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);

		if (!configurationExceptions.isEmpty()) {
			List<String> errorMessages = configurationExceptions.stream().map(Throwable::getMessage)
					.collect(Collectors.toList());
			// The response is built explicitly so the JSON body is the entity with the summary and
			// per-connector messages.
			throw new BadRequestException(
					Response.status(Response.Status.BAD_REQUEST)
							.entity(new ConnectorValidationErrorResponseEntity(
									"Some connectors could not be updated.", errorMessages))
							.build());
		}
	}

	/**
	 * Sets the value of an option in the given connector, if it exists on the connector. Otherwise, does nothing.
	 *
	 * @param validate If true, validates the connector with the new option value before persisting.
	 */
	private void setConnectorOptionIfExists(ConfigurationInitializationContext context, PublicProjectId projectId,
			ConnectorConfiguration connector, String optionName, String value, int connectorIndex, boolean validate)
			throws ProjectConfigurationException {
		// A null value means the connector lacks this option; such connectors are left unchanged
		// and are not validated.
		if (connector.getOptionValue(optionName) == null) {
			return;
		}

		if (validate) {
			// Create a copy of the connector for validation, so we don't modify the original
			ConnectorConfiguration connectorCopy = SerializationUtils.cloneBySerialization(connector);
			connectorCopy.setOptionValue(optionName, value);

			try {
				// Validation sees the copy with the new value, the internal project id and the
				// connector's position. If it throws, the assignment below is skipped, so the
				// original keeps its old value.
				ConnectorUtils.loadAndValidateConnector(connectorCopy, context,
						getIndexLayer().resolveToInternalProjectId(projectId), connectorIndex);
			} catch (StorageException e) {
				// Wrapped so the caller's catch collects storage failures as configuration
				// failures too.
				throw new ProjectConfigurationException(e);
			}
		}

		// Changes the connector inside the caller's ProjectConfiguration; it is saved only when
		// the caller writes the whole configuration back.
		connector.setOptionValue(optionName, value);
	}

	/** Response entity for connector validation errors. */
	@ExportToTypeScript
	public static class ConnectorValidationErrorResponseEntity {
		/**
		 * One constant names both the field and the constructor parameter, so the JSON key
		 * "errorList" is the same when writing and reading.
		 */
		private static final String ERROR_LIST_PROPERTY = "errorList";

		/** The user-facing error message. */
		@JsonProperty
		private final String message;

		/** The list of detailed error messages from all failed connectors. */
		@JsonProperty(ERROR_LIST_PROPERTY)
		private final List<String> errorMessages;

		/**
		 * Lets Jackson create the entity through this constructor, since both fields are final.
		 */
		@JsonCreator
		public ConnectorValidationErrorResponseEntity(@JsonProperty String message,
				@JsonProperty(ERROR_LIST_PROPERTY) List<String> errorMessages) {
			this.message = message;
			this.errorMessages = errorMessages;
		}
	}
}
