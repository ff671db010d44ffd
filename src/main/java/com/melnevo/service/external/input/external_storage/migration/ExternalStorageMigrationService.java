/*
 * Lets users move internally stored uploads of projects to an external storage backend and report
 * how far that move has got. Each trigger endpoint first checks that the caller has both required
 * project permissions and that every project has known revisions. It then resolves a target
 * backend and records it in the global migrations index as a synchronized check-and-set. A
 * StorageBackendMigrationTrigger job is scheduled on the maintenance project only when that record
 * is new. The progress endpoints read each project's status and import-session indexes and count
 * finished statuses, migration sessions and statuses with failed migration steps.
 */
package com.melnevo.service.external.input.external_storage.migration;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsProviderRegistry;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.index.external.input.external_storage.EExternalStorageBackendProtocol;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.external.input.external_storage.migration.ExternalStorageMigrationsIndex;
import com.melnevo.index.external.input.external_storage.migration.StorageBackendMigrationTrigger;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.s3.S3UriParser;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.stream.IStreamWithException;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.function.SupplierWithException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Endpoints for migrating uploads from the internal storage to an external storage backend. */
@NullMarked
@Path("api/external-storage/migrate-uploads/")
public class ExternalStorageMigrationService extends ApiBase {

	/**
	 * Written to only when a project is already migrating to the same backend.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Name of the backend that createTargetStorageForGcsMigration builds for the GCS endpoint.
	 */
	@VisibleForTesting
	static final String GCS_MIGRATION_EXTERNAL_STORAGE_NAME = "##gcs-external-storage-migration##";

	/**
	 * The credentials provider registered for GCS migration answers only for this name, so the
	 * backend and its credentials are linked through this string.
	 */
	@VisibleForTesting
	static final String GCS_MIGRATION_CREDENTIALS_NAME = "##gcs-external-storage-migration-credentials##";

	/**
	 * Every project must hold both permissions: validatePermissions throws on the first one
	 * missing, while userHasRequiredPermissions only reports a boolean.
	 */
	private static final EnumSet<EProjectPermission> REQUIRED_PERMISSIONS = EnumSet.of(EProjectPermission.EDIT,
			EProjectPermission.EXTERNAL_UPLOADS);

	/**
	 * Opens the global migrations index through a memoizing supplier, so isMigrating reads it via
	 * get() instead of opening it on every call.
	 */
	private final SupplierWithException<ExternalStorageMigrationsIndex, StorageException> migrationsIndex = SupplierWithException
			.memoize(
					() -> getIndexLayer().openGlobalIndex(ExternalStorageMigrationsIndex.class)
			);

	/**
	 * Migrates the uploads in all given projects to an external storage backend.
	 * This is a no-op if the projects have already been migrated (or are migrating) before.
	 *
	 * @param projectIds Projects to be migrated. If omitted, all projects will be migrated.
	 * @param targetStorageName Name of the external storage to be used for storing the uploads.
	 */
	@POST
	@Path("{target}")
	@RequiresNoPermission(description =
			"The user needs to have \"Edit Project\" and \"Perform External Uploads\" permissions on the given project IDs.")
	@Operation(
			summary = "Migrate internally stored uploads to the external storage backend",
			description = """
					Triggers a migration of all uploads in the given projects that were stored internally in Melnevo \
					to the respective external storage backend for the project. \
					If no project IDs are provided, all projects are migrated.""",
			tags = "External Storage Backends"
	)
	public void triggerMigrations(
			@PathParam("target") String targetStorageName,
			@RequestBody List<PublicProjectId> projectIds
	) throws StorageException {
		// A null body and an empty list both widen the request to all primary projects rather than
		// doing nothing.
		if (CollectionUtils.isNullOrEmpty(projectIds)) {
			projectIds = getIndexLayer().openProjectIndex().getAllPrimaryPublicProjectIds();
		}
		// All projects are validated before any is touched, so one missing permission or one
		// project without revisions aborts the request with nothing recorded or scheduled.
		validateMigrationPreconditions(projectIds);

		// Projects are handled one after another, so if the backend lookup fails for a later
		// project, the earlier ones stay recorded as migrating with their jobs scheduled.
		for (PublicProjectId projectId : projectIds) {
			migrateProject(projectId, targetStorageName);
		}
	}

	/**
	 * Migrates all projects to the Google cloud storage (using the s3 protocol). This is a convenience alias for {@link #triggerMigrations(String, List)}.
	 *
	 * @param gcsUri The uri of the cloud storage.
	 */
	@POST
	@Path("gcs")
	@RequiresNoPermission(description =
			"The user needs to have \"Edit Project\" and \"Perform External Uploads\" permissions on the given project IDs.")
	@Operation(
			summary = "Migrate internally stored uploads to Google cloud storage",
			description = "Triggers a migration of all Melnevo projects to the given Google cloud storage URI (S3). "
					+ "Only call this endpoint once.",
			tags = "External Storage Backends"
	)
	public void triggerMigrationsToGcs(
			@RequestBody String gcsUri
	) throws StorageException {
		// No project list is accepted here; every primary project is validated and migrated.
		List<PublicProjectId> projectIds = getIndexLayer().openProjectIndex().getAllPrimaryPublicProjectIds();
		validateMigrationPreconditions(projectIds);

		// Built once and shared by all projects, so every project gets the same bucket; each call
		// also registers another credentials provider.
		ExternalStorageBackend targetStorage = createTargetStorageForGcsMigration(gcsUri);

		for (PublicProjectId projectId : projectIds) {
			migrateProject(projectId, targetStorage);
		}
	}

	/**
	 * Migrates the uploads in the given project to an external storage backend.
	 * This is a no-op if the project has already been migrated (or started to migrate) before.
	 *
	 * @param projectId Project to be migrated.
	 * @param targetStorageName Name of the external storage to be used for storing the uploads.
	 */
	@POST
	@Path("{target}/{projectId}")
	@RequiresNoPermission(description =
			"The user needs to have \"Edit Project\" and \"Perform External Uploads\" permissions on the given project ID.")
	@Operation(
			summary = "Migrate internally stored uploads to the external storage backend",
			description = """
					Triggers a migration of all uploads in the given project that were stored internally in Melnevo \
					to the respective external storage backend for the project.""",
			responses = @ApiResponse(
					responseCode = "404",
					description = """
							If no external storage is found for the given name.""",
					useReturnTypeSchema = false
			),
			tags = "External Storage Backends"
	)
	public void triggerMigration(
			@PathParam("projectId") PublicProjectId projectId,
			@PathParam("target") String targetStorageName
	) throws StorageException {
		// The single project goes through the same permission and revision checks as the list
		// variant.
		validateMigrationPreconditions(Collections.singletonList(projectId));

		// Looks up the named backend for this project, then records and schedules the migration
		// unless it is already recorded for that backend.
		migrateProject(projectId, targetStorageName);
	}

	/**
	 * Gets human-friendly progress information for the currently running migration.
	 *
	 * @param projectId Project to get progress information for.
	 */
	@GET
	@Path("progress/{project}")
	@RequiresNoPermission(description =
			"The user needs to have \"Edit Project\" and \"Perform External Uploads\" permissions on the given project ID.")
	@Operation(
			summary = "Get a short progress report of the currently running migration.",
			responses = @ApiResponse(
					responseCode = "404",
					description = """
							If migration is not running for the given project ID."""
			),
			tags = "External Storage Backends"
	)
	public ProjectMigrationProgress getProgress(
			@PathParam("project") PublicProjectId projectId
	) throws NotFoundException, StorageException {
		// Even a read runs the full preconditions, so a project with no known revisions gets a 400
		// here instead of progress.
		validateMigrationPreconditions(Collections.singletonList(projectId));

		// A project counts as migrating as long as the migrations index holds a target for it.
		if (!isMigrating(projectId)) {
			throw new NotFoundException("Migration is not running for project '%s'.".formatted(projectId));
		}

		// Migrated counts statuses with a migration-done step, pending counts import sessions
		// flagged as migration, and errors counts statuses with a failed migration step. For
		// example, 3 done statuses, 2 sessions and 1 failed status give (id, 3, 2, 1). The status
		// index is opened and fully read twice.
		return new ProjectMigrationProgress(
				projectId,
				streamMigrationDoneStatuses(projectId).count(),
				streamMigrationSessions(projectId).count(),
				streamMigrationErrors(projectId).count()
		);
	}

	/**
	 * Get human-friendly progress information for the currently running migrations for all projects.
	 */
	@GET
	@Path("progress")
	@RequiresNoPermission(description =
			"Only shows projects on which the user has \"Edit Project\" and \"Perform External Uploads\" permissions.")
	@Operation(
			summary = "Get short progress reports for all projects currently running migrations.",
			responses = @ApiResponse(responseCode = "404", description = "If no projects with active migrations were found."),
			tags = "External Storage Backends"
	)
	public InstanceMigrationProgress getAllMigrationProgress() throws StorageException {
		// Projects without both permissions are dropped silently rather than raising an error.
		// getProgress still re-runs the preconditions for each project, so one migrating project
		// without known revisions fails the whole listing.
		List<@Nullable ProjectMigrationProgress> projectMigrationInfos = IStreamWithException.wrap(
						getPermissions().getVisibleProjects(false,true).stream()
				).withException(StorageException.class)
				.map(ProjectInfo::getPrimaryPublicId)
				.filter(this::userHasRequiredPermissions)
				.filter(this::isMigrating)
				.map(this::getProgress)
				.collect(Collectors.toList());
		// The flag is computed from the maintenance project's job sets, independently of which
		// projects are listed.
		return new InstanceMigrationProgress(isMigrationTriggerQueuedOrRunning(), projectMigrationInfos);
	}

	/** Gets all pending migration sessions on the project. */
	@GET
	@Path("pending-sessions/{project}")
	@RequiresProjectPermission({EProjectPermission.EDIT, EProjectPermission.EXTERNAL_UPLOADS})
	@Operation(
			summary = "Get all pending sessions on the project.",
			tags = "External Storage Backends"
	)
	public List<ExternalAnalysisSessionInfo> getPendingSessions(
			@PathParam("project") PublicProjectId projectId,
			@QueryParam("limit") @DefaultValue("100000") int limit
	) throws StorageException {
		// Reads sessions lazily up to the limit (100000 by default); a negative limit makes
		// Stream.limit throw IllegalArgumentException.
		return streamMigrationSessions(projectId).limit(limit).toList();
	}

	/** Get errors during migration on the given project. */
	@GET
	@Path("migration-errors/{project}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(
			summary = "Get errors during migration",
			description = "Lists statuses of migration sessions with errors.",
			tags = { "External Storage Backends", "Debugging" },
			responses = @ApiResponse(responseCode = "404", description = "If the project is not found.")
	)
	public List<ExternalAnalysisStatusInfo> getMigrationErrors(
			@PathParam("project") PublicProjectId project,
			@QueryParam("limit") @DefaultValue("100000") int limit
	) throws NotFoundException, StorageException {
		// An unknown project ends as 404 through openNonHistorizedIndex; the limit behaves as in
		// getPendingSessions.
		return streamMigrationErrors(project).limit(limit).toList();
	}

	/**
	 * A status is counted once if any of its steps is a migration step that did not succeed, no
	 * matter how many of its other steps succeeded.
	 */
	private Stream<ExternalAnalysisStatusInfo> streamMigrationErrors(PublicProjectId project)
			throws NotFoundException, StorageException {
		return openNonHistorizedIndex(project, ExternalAnalysisStatusIndex.class)
				.computeWithLock(ExternalAnalysisStatusIndex.LockedIndexAccess::getAllDetailedStatuses).stream()
				.filter(statusInfo -> statusInfo.getProcessingSteps().stream().anyMatch(
								step -> step.getStatus().isMigrationStep() && !step.isSuccessful()
						)
				);
	}

	/**
	 * Selected when any step reports migration done, so a status can be counted both here and in
	 * streamMigrationErrors.
	 */
	private Stream<ExternalAnalysisStatusInfo> streamMigrationDoneStatuses(PublicProjectId projectId)
			throws StorageException {
		return openNonHistorizedIndex(projectId, ExternalAnalysisStatusIndex.class)
				.computeWithLock(ExternalAnalysisStatusIndex.LockedIndexAccess::getAllDetailedStatuses).stream()
				.filter(status -> status.getProcessingSteps().stream()
						.anyMatch(step -> step.getStatus().isMigrationDone()));
	}

	/**
	 * Uses the memoized index and the project's internal id; a present target means migration was
	 * enabled by enableMigrationModeForProject.
	 */
	private boolean isMigrating(PublicProjectId publicProjectId) throws StorageException {
		return migrationsIndex.get().getMigrationTarget(getIndexLayer().resolveToInternalProjectId(publicProjectId))
				.isPresent();
	}

	/**
	 * Only the second list of the pair returned by getAllSessionInfos is read, narrowed to
	 * sessions flagged as migration.
	 */
	private Stream<ExternalAnalysisSessionInfo> streamMigrationSessions(PublicProjectId projectId)
			throws StorageException {
		return openNonHistorizedIndex(projectId, ExternalAnalysisImportSessionIndex.class)
				.getAllSessionInfos().getSecondList().stream()
				.filter(ExternalAnalysisSessionInfo::isMigration);
	}

	/**
	 * Any StorageException from opening the index becomes a 404, not only an unknown project, and
	 * the cause is kept on the exception.
	 */
	private <T extends IProjectIndex> T openNonHistorizedIndex(PublicProjectId projectId, Class<T> index)
			throws NotFoundException {
		try {
			return getIndexLayer().openNonHistorizedProjectIndex(index, projectId);
		} catch (StorageException e) {
			throw new NotFoundException("Project '%s' not found.".formatted(projectId), e);
		}
	}

	/**
	 * Whether the migration trigger is queued or already running. If this is the case, the mode of the projects that are currently being migrated can
	 * still change.
	 */
	private boolean isMigrationTriggerQueuedOrRunning() throws StorageException {
		// Migration triggers are scheduled on the maintenance project (see
		// scheduleMigrationTrigger), so its progress index holds their queued and assigned jobs.
		AnalysisProgressIndexBase progressIndex = AnalysisProgressIndexBase.open(
				getIndexLayer(),
				SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID
		);
		// Both sets are checked, so a trigger counts from when it is queued until it stops being
		// assigned; the second set is only built if the queue has no match.
		return progressIndex.createJobQueueSet().stream().anyMatch(ExternalStorageMigrationService::isMigrationTrigger) ||
				progressIndex.createAssignedJobsSet().stream().anyMatch(ExternalStorageMigrationService::isMigrationTrigger);
	}

	/** Whether the scheduled job is a migration trigger */
	@VisibleForTesting
	static boolean isMigrationTrigger(ScheduledJob job) {
		// Matched by the trigger's class name, because the scheduled job stores its trigger as a
		// name string.
		return StorageBackendMigrationTrigger.class.getName().equals(job.getTriggerName());
	}

	private void migrateProject(PublicProjectId projectId, String targetStorageName)
			throws StorageException, NotFoundException {
		// Resolves the named backend for this project's internal id against the global backend
		// index; if it is absent, the StorageException aborts this project and any that follow in
		// the caller's loop.
		ExternalStorageBackend externalStorageBackend = ExternalStorageLookup.getInstance().getStorageBackend(
				getIndexLayer().resolveToInternalProjectId(projectId),
				targetStorageName,
				openGlobalIndex(ExternalStorageBackendIndex.class)
		).orElseThrow(() -> new StorageException("No external storage backend was found for " + targetStorageName));

		migrateProject(projectId, externalStorageBackend);
	}

	private void migrateProject(PublicProjectId projectId, ExternalStorageBackend externalStorageBackend)
			throws StorageException {
		// Resolved once here and passed on, so the index record and the job parameter use the same
		// internal id.
		InternalProjectId internalProjectId = getIndexLayer().resolveToInternalProjectId(projectId);
		// Scheduling depends on the return value, so repeated calls with an equal backend do not
		// enqueue duplicate trigger jobs.
		if (enableMigrationModeForProject(internalProjectId, externalStorageBackend)) {
			scheduleMigrationTrigger(internalProjectId, externalStorageBackend);
		}
	}

	private void scheduleMigrationTrigger(
			InternalProjectId internalProjectId,
			ExternalStorageBackend externalStorageBackend
	) throws StorageException {
		// The job runs on the maintenance project with a privileged trigger; the parameter carries
		// both the project and the backend, so the trigger knows what to migrate and where.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(
				getIndexLayer(),
				JobDescriptor.forMaintenanceProject()
						.withPrivilegedTrigger(StorageBackendMigrationTrigger.class)
						.withSchedulingReason("Upload migration scheduled by user service call.")
						.withParameter(
								new StorageBackendMigrationTrigger.JobParameter(
										internalProjectId,
										externalStorageBackend
								)
						)
						.build()
		);
	}

	/**
	 * @return whether the migration state (and thus the need to schedule a migration) was changed.
	 */
	private synchronized boolean enableMigrationModeForProject(
			InternalProjectId internalProjectId,
			ExternalStorageBackend externalStorageBackend
	) throws StorageException {
		// The method is synchronized, so the read and the later setMigrating run as one step for
		// concurrent requests on this service instance. The index is opened directly here rather
		// than through the memoized supplier.
		ExternalStorageMigrationsIndex externalStorageMigrationsIndex = openGlobalIndex(
				ExternalStorageMigrationsIndex.class
		);
		Optional<ExternalStorageBackend> existingTarget = externalStorageMigrationsIndex.getMigrationTarget(
				internalProjectId
		);
		// An existing target equal to the new one makes the call a no-op returning false; a
		// different target causes a 400, so a project never has two targets at once.
		if (existingTarget.isPresent()) {
			if (existingTarget.get().equals(externalStorageBackend)) {
				LOGGER.info("Migration is already enabled. Nothing to do.");
				return false;
			} else {
				throw new BadRequestException(
						"Migration is already enabled for external storage '%s'. A project can only migrate to one external storage at a time.".formatted(
								existingTarget.get()
						)
				);
			}
		}

		// Recording the target is what makes isMigrating true and lets the caller schedule the
		// job.
		externalStorageMigrationsIndex.setMigrating(internalProjectId, externalStorageBackend);
		return true;
	}

	/**
	 * Permissions are checked for all projects before any revision index is opened, so a caller
	 * without access gets a permission error rather than revision details.
	 */
	private void validateMigrationPreconditions(List<PublicProjectId> projectIds) throws StorageException {
		validatePermissions(projectIds);
		validateChangeRetrieversRan(projectIds);
	}

	/**
	 * Stops at the first project and permission that fails, because checkProjectPermission throws
	 * instead of returning.
	 */
	private void validatePermissions(Collection<PublicProjectId> projectIds) throws StorageException {
		ServicePermissions permissions = getPermissions();
		for (PublicProjectId projectId : projectIds) {
			for (EProjectPermission requiredPermission : REQUIRED_PERMISSIONS) {
				permissions.checkProjectPermission(projectId, requiredPermission);
			}
		}
	}

	/**
	 * Gathers every project without revisions so that one error names all of them; for example, if
	 * projects a and b both have none, the message lists both, in HashSet order.
	 */
	private void validateChangeRetrieversRan(List<PublicProjectId> projectIds) throws StorageException {
		Set<PublicProjectId> projectsWithNoKnownRevisions = new HashSet<>();
		for (PublicProjectId projectId : projectIds) {
			// Opening the index for an unknown project throws a 404 before any revision check.
			if (openNonHistorizedIndex(projectId, RepositoryRevisionIndex.class).hasNoKnownRevisions()) {
				projectsWithNoKnownRevisions.add(projectId);
			}
		}
		if (!projectsWithNoKnownRevisions.isEmpty()) {
			throw new BadRequestException(
					"No revisions for project(s) " + projectsWithNoKnownRevisions +
							" are known to Melnevo. " +
							"Please try again when all change retrievers have executed successfully."
			);
		}
	}

	/**
	 * Non-throwing variant used to filter the instance-wide progress listing.
	 */
	private boolean userHasRequiredPermissions(PublicProjectId projectId) throws StorageException {
		ServicePermissions permissions = getPermissions();

		return IStreamWithException.wrap(REQUIRED_PERMISSIONS.stream())
				.withException(StorageException.class)
				.allMatch(
						projectPermission -> permissions.userHasProjectPermission(
								projectId,
								projectPermission
						)
				);
	}


	/**
	 * Registers a provider that returns credentials carrying the given URI for the fixed
	 * credentials name. A malformed URI makes URI.create throw IllegalArgumentException, but only
	 * after the provider has been registered.
	 */
	private static ExternalStorageBackend createTargetStorageForGcsMigration(String gcsUri) {
		ExternalCredentialsProviderRegistry.getInstance().registerProvider(name -> {
			if (GCS_MIGRATION_CREDENTIALS_NAME.equals(name)) {
				return new ExternalCredentials(
						GCS_MIGRATION_CREDENTIALS_NAME,
						gcsUri
				);
			}
			// Returns null for every other name, so this provider answers only the migration
			// credentials lookup.
			return null;
		});

		// The backend uses the S3 protocol with the bucket parsed from the URI and refers to the
		// credentials by the name registered above.
		return new ExternalStorageBackend(
				GCS_MIGRATION_EXTERNAL_STORAGE_NAME,
				GCS_MIGRATION_CREDENTIALS_NAME,
				EExternalStorageBackendProtocol.S3,
				S3UriParser.parseUri(URI.create(gcsUri)).getBucket(),
				"",
				false
		);
	}

	/**
	 * @param collectingOldUploads Whether the migration trigger is queued or already running. If this is the case, the mode of the projects that are currently
	 *                             being migrated can still change.
	 * @param projectMigrationProgress Progress for all visible projects that are currently migrating.
	 */
	public record InstanceMigrationProgress(
			boolean collectingOldUploads,
			List<ProjectMigrationProgress> projectMigrationProgress
	) {
	}

	/**
	 * @param migrated The number of migrated uploads.
	 * @param pending The number of not yet migrated uploads.
	 * @param errors How many errors occurred during migration.
	 */
	public record ProjectMigrationProgress(PublicProjectId projectId, long migrated, long pending, long errors) {
	}
}
