/*
 * Serves the REST resource at api/external-storage-backends, which lists, creates, updates and
 * deletes external storage backend definitions kept in the global ExternalStorageBackendIndex. The
 * class fills in the element hooks of ElementListServiceBase (lookup, create, update, delete and
 * their permission entries), and each endpoint calls base helpers that use these hooks. Create and
 * update turn the request DTO into an internal ExternalStorageBackend, check it against the
 * credentials index, test the connection unless the static test flag is set, and only then store
 * it. Deletion either refuses when projects or the server-wide default still use the backend, or,
 * when forced, clears those references first.
 */
package com.melnevo.service.upload;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreator;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.index.external.ExternalStorageBackendOption;
import com.melnevo.index.external.input.external_storage.EExternalStorageBackendProtocol;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.service.base.ElementListServiceBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotAllowedException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.configuration.EFeatureToggle;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.ListMap;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Each endpoint except listing first checks the feature toggle, so on servers where configuration
 * is disabled, changes are refused while listing returns an empty list.
 */
@Path("api/external-storage-backends")
public class ExternalStorageService extends ElementListServiceBase<ExternalStorageService.ExternalStorageBackendData> {

	/**
	 * Records successful creates and updates by backend name.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Query parameter name that switches deletion from refusing in-use backends to clearing their
	 * references.
	 */
	private static final String FORCE_DELETION_PARAMETER_NAME = "force-deletion";
	/**
	 * Process-wide flag shared by all instances. When true, validateAndStore still runs validate
	 * but skips testConnection, so tests need no reachable storage.
	 */
	private static boolean skipConnectionValidationForTesting = false;

	/**
	 * Sets the flag and returns a handle whose close resets it to false, meant for
	 * try-with-resources. Closing always writes false, so nested uses end the skip at the first
	 * close.
	 */
	@TestOnly
	public static AutoCloseable skipConnectionValidation() {
		skipConnectionValidationForTesting = true;
		return () -> skipConnectionValidationForTesting = false;
	}

	@GET
	@Operation(
			summary = "Get all external storages",
			description = "Retrieves all available external storages.",
			tags = "External Storage Backends"

	)
	@RequiresNoPermission(description = "No permissions needed, as the service will only return backends visible to current user.")
	public List<ExternalStorageBackendData> getAllExternalStorageBackends() throws StorageException {
		// Returns an empty list instead of throwing, unlike the mutating endpoints that call
		// checkOverwriteFeatureToggle.
		if (isOverwriteFeatureToggleEnabled()) {
			return CollectionUtils.emptyList();
		}
		// Keeps only the backends the current user's permissions make visible, then wraps each one
		// in the transfer DTO.
		return CollectionUtils.map(
				PermissionFilterUtils.getVisibleExternalStorageBackends(getPermissions(),
						openGlobalIndex(ExternalStorageBackendIndex.class)), ExternalStorageBackendData::new);
	}

	@DELETE
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_STORAGE_BACKENDS,
			permissions = EBasicPermission.DELETE, entityPathParameter = "externalStorageBackendName")
	@Operation(
			summary = "Delete external storages",
			description = "Deletes the external storages identified by the given name from the system",
			tags = "External Storage Backends",
			responses = {
					@ApiResponse(responseCode = "404", description = "External storages identified by the given name " +
							"do not exist in the system."),
					@ApiResponse(responseCode = "400", description = "External storages identified by the given name " +
							"are used by at least one existing project."),
					@ApiResponse(responseCode = "400", description = "External storages identified by the given name " +
							"refer to an unknown connector or connector type."),
					@ApiResponse(responseCode = "400", description = "Update of external storages rejected due to " +
							"project validation error.")
			}
	)
	@Path("{externalStorageBackendName}")
	public void deleteExternalStorageBackend(
			@Parameter(description = "Name of the external storage to delete")
			@PathParam("externalStorageBackendName") String externalStorageBackendName,
			@Parameter(description = "Force deletion of the external storage.")
			@QueryParam(FORCE_DELETION_PARAMETER_NAME) boolean skipValidation
	) throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// Runs before the lookup, so a disabled server refuses the call even for names that do not
		// exist.
		checkOverwriteFeatureToggle();
		ExternalStorageBackendData externalStorageBackend = getElementWithExistsCheck(externalStorageBackendName);
		// A missing force-deletion parameter binds to false for this primitive boolean, so
		// deletion validates by default.
		deleteExternalStorageBackendWithValidation(externalStorageBackend, skipValidation);
	}

	@POST
	@RequiresGlobalPermission(value = EGlobalPermission.CREATE_EXTERNAL_STORAGE_BACKENDS)
	@Operation(
			summary = "Create external storage",
			description = "Creates new external storage.",
			tags = "External Storage Backends",
			responses = {
					@ApiResponse(responseCode = "400", description = "Storage name in the provided storage is null or empty."),
					@ApiResponse(responseCode = "400", description = "Credentials name in the provided storage is null or empty."),
					@ApiResponse(responseCode = "400", description = "Credentials name in the provided storage does not reference existing credentials."),
					@ApiResponse(responseCode = "400", description = "Bucket/repository name in the provided storage is null or empty.")
			}
	)
	public void createExternalStorageBackend(
			@RequestBody(required = true) ExternalStorageBackendData newValue) throws StorageException {
		// Same toggle gate as delete. The duplicate-name check and validation happen in
		// createElement.
		checkOverwriteFeatureToggle();
		createElementAndPermissions(newValue);
	}

	@PUT
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_STORAGE_BACKENDS
			,
			permissions = EBasicPermission.EDIT, entityPathParameter = "externalStorageBackendName")
	@Operation(
			summary = "Update external storages",
			description = "Updates the external storage identified by the given name with the value in the request " + "body.",
			tags = "External Storage Backends",
			responses = {
					@ApiResponse(responseCode = "400", description = "No storage with the given name exists."),
					@ApiResponse(responseCode = "400", description = "Credentials name in the provided storage is null or empty."),
					@ApiResponse(responseCode = "400", description = "Credentials name in the provided storage does not reference existing credentials."),
					@ApiResponse(responseCode = "400", description = "Bucket/repository name in the provided storage is null or empty."),
					@ApiResponse(responseCode = "400", description = "Storage name in the provided external storage is " + "different" +
							" from the name in the existing backend.")
			}
	)
	@Path("{externalStorageBackendName}")
	public void updateExternalStorageBackend(@RequestBody(required = true) ExternalStorageBackendData newValue,
											 @Parameter(description = "Name of the external storage which should be updated" +
													 ".")

											 @PathParam("externalStorageBackendName") String externalStorageBackendName)
			throws StorageException {
		// Loads the stored backend by the path name. The body's name is compared with it in
		// updateElement, so the path and body must agree.
		checkOverwriteFeatureToggle();
		ExternalStorageBackendData externalStorageBackendData = getElementWithExistsCheck(externalStorageBackendName);
		updateElement(externalStorageBackendData, newValue);
	}

	@Override
	protected void createPermissions(ExternalStorageBackendData newElement) throws StorageException {
		// Makes the creating user the owner of the new backend. The backend name is the permission
		// key, which is why renaming is refused later.
		getPermissions().createPermissionModifier()
				.makeCurrentUserOwner(EBasicPermissionScope.EXTERNAL_STORAGE_BACKENDS,
						newElement.externalStorageBackendName);
	}

	@Override
	protected @Nullable ExternalStorageBackendData getElement(String elementName) throws StorageException {
		// Returns null instead of an empty Optional when no backend has this name, as the base
		// class hook's @Nullable contract allows.
		return openGlobalIndex(ExternalStorageBackendIndex.class).getExternalStorageBackend(elementName)
				.map(ExternalStorageBackendData::new).orElse(null);
	}

	@Override
	protected void deleteElement(ExternalStorageBackendData externalStorageBackend) throws StorageException {
		// Rebuilds the internal object from the DTO, because the index deletes by the internal
		// type.
		openGlobalIndex(ExternalStorageBackendIndex.class).deleteExternalStorageBackend(
				externalStorageBackend.toInternalObject());
	}

	@Override
	protected void deletePermissions(ExternalStorageBackendData externalStorageBackendData) throws StorageException {
		// Removes every role assignment keyed by this backend's name, so a later backend with the
		// same name starts with no inherited roles.
		getPermissions().createPermissionModifier()
				.removeBasicRoleInstanceAssignments(EBasicPermissionScope.EXTERNAL_STORAGE_BACKENDS,
						externalStorageBackendData.externalStorageBackendName);
	}

	@Override
	protected void updateElement(ExternalStorageBackendData oldExternalStorage,
								 ExternalStorageBackendData updatedExternalStorage) throws StorageException,
			BadRequestException {
		// Renames are refused because the name is the key in the index and in permissions. For
		// example, path "s3-main" with body name "s3-other" gives a 400.
		if (!oldExternalStorage.externalStorageBackendName.equals(
				updatedExternalStorage.externalStorageBackendName)) {
			throw new BadRequestException(
					"External storages can't be renamed. Delete old external storage and create a " + "new one "
							+ "instead.");
		}

		// Uses the same validation and store path as creation. Storing under the unchanged name
		// replaces the old entry.
		validateAndStore(updatedExternalStorage, openGlobalIndex(ExternalStorageBackendIndex.class));

		LOGGER.info("Successfully updated '{}'.", updatedExternalStorage.externalStorageBackendName);
	}

	@Override
	protected void createElement(ExternalStorageBackendData newExternalStorage)
			throws StorageException, BadRequestException {
		ExternalStorageBackendIndex index = openGlobalIndex(ExternalStorageBackendIndex.class);

		// Checked before validateAndStore, so a duplicate name fails fast without a connection
		// test and never overwrites the existing entry.
		if (index.getExternalStorageBackend(newExternalStorage.externalStorageBackendName).isPresent()) {
			throw new BadRequestException("External storage with name '%s' already exists.".formatted(
					newExternalStorage.externalStorageBackendName));
		}

		validateAndStore(newExternalStorage, index);

		LOGGER.info("Successfully created '{}'.", newExternalStorage.externalStorageBackendName);
	}

	/**
	 * Validates the configuration and stores it. The store happens only after validation succeeds,
	 * so a rejected configuration is never saved.
	 */
	private void validateAndStore(ExternalStorageBackendData newExternalStorageBackend,
								  ExternalStorageBackendIndex index) throws StorageException {
		ExternalStorageBackend actualExternalStorageBackend = newExternalStorageBackend.toInternalObject();
		try {
			// One provider serves both the static validation and the credential lookup inside the
			// connection test.
			IExternalCredentialsProvider credentialsProvider = openGlobalIndex(ExternalCredentialsIndex.class);
			actualExternalStorageBackend.validate(credentialsProvider);
			if (!skipConnectionValidationForTesting) {
				// The lambda resolves the backend's credentials by name and builds a
				// protocol-specific client, which testConnection uses to reach the storage.
				actualExternalStorageBackend.testConnection(externalStorage -> ArtifactStoreUtils.getClientForProtocol(
						externalStorage, credentialsProvider.getExternalCredentials(externalStorage.credentialsName()),
						getIndexLayer()));
			}
		} catch (ConnectorValidationException e) {
			// Only connector validation failures become 400 responses. Storage and other runtime
			// errors from the test pass through unchanged.
			throw new BadRequestException(e);
		}
		index.setExternalStorageBackend(actualExternalStorageBackend);
	}

	private void deleteExternalStorageBackendWithValidation(ExternalStorageBackendData externalStorageBackend,
															boolean skipValidation)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// Errors are gathered from both checks before failing, so a single response lists every
		// reason the backend is still in use.
		if (!skipValidation) {
			ListMap<String, String> errorsByProject = new ListMap<>();
			validateNotGlobalDefaultStorageBackend(externalStorageBackend, errorsByProject);
			validateNotUsedByAnyProjects(externalStorageBackend, errorsByProject);

			if (!errorsByProject.isEmpty()) {
				// The body maps each key to an array of messages. For a backend that is the global
				// default and is used by project "p1", both "All Projects (Global Default)" and
				// "p1" appear with one message each.
				throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
						.entity(errorsByProject.collectionsToArrays(String.class)).build());
			}
		} else {
			// The forced path clears the global default first, then every project reference. If a
			// project refresh throws, the backend itself is not deleted, but earlier resets are
			// kept.
			resetGlobalDefault(externalStorageBackend);
			resetAffectedProjects(externalStorageBackend);
		}
		// Reached only when validation found nothing, or when references were cleared on the
		// forced path.
		deleteElementAndPermissions(externalStorageBackend);
	}

	private void validateNotUsedByAnyProjects(ExternalStorageBackendData externalStorageBackend,
											  ListMap<String, String> errorsByProject) throws StorageException {
		ListMap<PublicProjectId, ProjectConfiguration> affectedProjects = getAffectedProjects(externalStorageBackend);

		for (PublicProjectId project : affectedProjects.getKeys()) {
			// Adds one message per project, keyed by the project id of its primary public id.
			errorsByProject.add(project.projectId, "External storage is used by this project.");
		}
	}

	private void validateNotGlobalDefaultStorageBackend(ExternalStorageBackendData externalStorageBackend,
														ListMap<String, String> errorsByProject)
			throws StorageException {
		ServerOptionIndex serverOptionIndex = getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
		Optional<String> globalDefaultStorageBackend = getGlobalDefaultStorageBackend(serverOptionIndex);
		if (globalDefaultStorageBackend.isPresent() &&
				Objects.equals(globalDefaultStorageBackend.get(), externalStorageBackend.externalStorageBackendName)) {
			// Uses a fixed label instead of a project id, so the global default shows up in the
			// same error map as projects.
			errorsByProject.add("All Projects (Global Default)", "External storage is used as global default.");
		}
	}

	/**
	 * Reads the server option and returns its backend name. It is empty both when the option is
	 * absent and when the option names no backend, because Optional.map treats a null result as
	 * empty.
	 */
	private static Optional<String> getGlobalDefaultStorageBackend(ServerOptionIndex optionIndex)
			throws StorageException {
		return Optional.ofNullable(
						ServerOptionRegistry.getInstance().getOption("server", "default-external-storage-backend",
								null, ExternalStorageBackendOption.class, optionIndex))
				.map(option -> option.defaultExternalStorageBackend);
	}

	private void resetAffectedProjects(ExternalStorageBackendData externalStorageBackend)
			throws StorageException,
			TriggerCompilationException,
			ProjectConfigurationException {
		// One creator is shared by all refreshes and acts as the current user.
		ProjectCreator projectCreator = new ProjectCreator(getIndexLayer(), getUser().getUsername(),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);
		ListMap<PublicProjectId, ProjectConfiguration> affectedProjects = getAffectedProjects(externalStorageBackend);

		for (ProjectConfiguration projectConfiguration : affectedProjects.getValues()) {
			// Null removes the reference before the refresh, which applies the changed
			// configuration.
			projectConfiguration.setExternalStorageBackend(null);
			projectCreator.refreshProject(projectConfiguration, false, false, true, false);
		}

	}

	private void resetGlobalDefault(ExternalStorageBackendData externalStorageBackend) throws StorageException {
		ServerOptionIndex serverOptionIndex = getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
		Optional<String> globalDefaultStorageBackend = getGlobalDefaultStorageBackend(serverOptionIndex);
		if (globalDefaultStorageBackend.isPresent() &&
				Objects.equals(globalDefaultStorageBackend.get(), externalStorageBackend.externalStorageBackendName)) {
			// Replaces the option with a newly constructed one under the category and name used
			// when reading it, so getGlobalDefaultStorageBackend no longer returns this backend.
			serverOptionIndex.setOption("server:default-external-storage-backend", new ExternalStorageBackendOption());
		}

	}

	/**
	 * Finds every project whose configuration names this backend, grouped by primary public id. It
	 * is used both to report conflicts and to reset them.
	 */
	private ListMap<PublicProjectId, ProjectConfiguration> getAffectedProjects(ExternalStorageBackendData externalStorage) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		ListMap<PublicProjectId, ProjectConfiguration> affectedProjects = new ListMap<>();
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			// Projects already being deleted are ignored, so they neither block deletion nor get
			// refreshed.
			if (projectInfo.isDeleting()) {
				continue;
			}
			// A live project without a configuration stops the scan with a NullPointerException
			// that names the project.
			ProjectConfiguration configuration = Objects.requireNonNull(
					ProjectConfigurationUtils.getProjectConfiguration(projectInfo, getIndexLayer()),
					"Project configuration not found for project '%s'.".formatted(projectInfo.getPrimaryPublicId()));
			// Objects.equals also handles projects that have no backend configured (null), which
			// never match a named backend.
			if (Objects.equals(configuration.getExternalStorageBackend(), externalStorage.externalStorageBackendName)) {
				affectedProjects.add(projectInfo.getPrimaryPublicId(), configuration);
			}
		}
		return affectedProjects;
	}

	/**
	 * Used by the mutating endpoints. NotAllowedException maps to HTTP 405 in JAX-RS.
	 */
	private static void checkOverwriteFeatureToggle() throws NotAllowedException {
		if (isOverwriteFeatureToggleEnabled()) {
			throw new NotAllowedException("External storage is not configurable on this server.");
		}
	}

	private static boolean isOverwriteFeatureToggleEnabled() {
		return EFeatureToggle.DISABLE_EXTERNAL_STORAGE_CONFIGURATION.isEnabled();
	}

	/**
	 * An external storage.
	 */
	public static final class ExternalStorageBackendData {
		/**
		 * These property names are used both by the field annotations and by the creator
		 * parameters, so JSON written and read uses the same keys.
		 */
		private static final String EXTERNAL_STORAGE_BACKEND_NAME_PROPERTY = "externalStorageBackendName";
		private static final String CREDENTIALS_NAME_PROPERTY = "credentialsName";
		private static final String BACKEND_PROTOCOL_PROPERTY = "backendProtocol";
		private static final String REPOSITORY_OR_BUCKET_NAME_PROPERTY = "repositoryOrBucketName";
		private static final String USE_S3_CREDENTIALS_PROCESS_PROPERTY = "useS3CredentialsProcess";
		private static final String UPLOAD_PATH_PREFIX_PROPERTY = "uploadPathPrefix";

		@JsonProperty(EXTERNAL_STORAGE_BACKEND_NAME_PROPERTY)
		public final String externalStorageBackendName;

		@JsonProperty(CREDENTIALS_NAME_PROPERTY)
		public final String credentialsName;

		@JsonProperty(BACKEND_PROTOCOL_PROPERTY)
		public final EExternalStorageBackendProtocol backendProtocol;

		@JsonProperty(REPOSITORY_OR_BUCKET_NAME_PROPERTY)
		public final String repositoryOrBucketName;

		@JsonProperty(UPLOAD_PATH_PREFIX_PROPERTY)
		public final String uploadPathPrefix;

		@JsonProperty(USE_S3_CREDENTIALS_PROCESS_PROPERTY)
		public final boolean useS3CredentialsProcess;

		/**
		 * Constructor that maps from internal to external external storage.
		 */
		@VisibleForTesting
		public ExternalStorageBackendData(ExternalStorageBackend externalStorageBackend) {
			// Copies every component, so toInternalObject rebuilds an equal-valued internal
			// backend.
			this.externalStorageBackendName = externalStorageBackend.externalStorageBackendName();
			this.credentialsName = externalStorageBackend.credentialsName();
			this.backendProtocol = externalStorageBackend.backendProtocol();
			this.repositoryOrBucketName = externalStorageBackend.repositoryOrBucketName();
			this.uploadPathPrefix = externalStorageBackend.uploadPathPrefix();
			this.useS3CredentialsProcess = externalStorageBackend.useS3CredentialsProcess();
		}

		/**
		 * Constructor used for JSON deserialization.
		 */
		@JsonCreator
		public ExternalStorageBackendData(
				@JsonProperty(EXTERNAL_STORAGE_BACKEND_NAME_PROPERTY) String externalStorageBackendName,
				@JsonProperty(CREDENTIALS_NAME_PROPERTY) String credentialsName,
				@JsonProperty(BACKEND_PROTOCOL_PROPERTY) EExternalStorageBackendProtocol backendProtocol,
				@JsonProperty(REPOSITORY_OR_BUCKET_NAME_PROPERTY) String repositoryOrBucketName,
				@JsonProperty(UPLOAD_PATH_PREFIX_PROPERTY) String uploadPathPrefix,
				@JsonProperty(USE_S3_CREDENTIALS_PROCESS_PROPERTY) boolean useS3CredentialsProcess) {
			// Values are stored without checks here. Missing JSON strings arrive as null and are
			// rejected by validate in validateAndStore.
			this.externalStorageBackendName = externalStorageBackendName;
			this.credentialsName = credentialsName;
			this.backendProtocol = backendProtocol;
			this.uploadPathPrefix = uploadPathPrefix;
			this.repositoryOrBucketName = repositoryOrBucketName;
			this.useS3CredentialsProcess = useS3CredentialsProcess;
		}

		/**
		 * Builds the internal record used by validation, testing, storage and deletion, passing
		 * the arguments in the record's component order.
		 */
		public ExternalStorageBackend toInternalObject() {
			return new ExternalStorageBackend(externalStorageBackendName, credentialsName, backendProtocol,
					repositoryOrBucketName, uploadPathPrefix, useS3CredentialsProcess);
		}
	}
}
