package com.melnevo.index.external.input.external_storage.migration;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectCreator;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.artifact_store.IArtifactStoreClient;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveInfo;

import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Migrates the uploads of a project to another external storage backend: opens a migration session for each upload
 * commit not migrated yet, copies the report archives of each from the project's backend to the same place below the
 * project's key prefix in the target backend, records the outcome as a processing step of the commit's status and
 * closes its session. Once every upload is copied, the project names the target backend (which is stored first if
 * the backend index does not hold it, as a Google Cloud Storage target of a migration), so that its uploads are read
 * from there.
 */
public class StorageBackendMigrationTrigger extends PrivilegedTrigger {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The user that project refreshes of migrations are recorded for. */
	private static final String MIGRATION_USER = "Upload migration";

	@Override
	public List<IPostTriggerAction> execute(ScheduledJob job, IndexLayer indexLayer) throws Exception {
		JobParameter parameter = job.getJob().getParameterObject(JobParameter.class);
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(parameter.projectId(),
				indexLayer);
		// A project deleted between scheduling and running ends the job without error and without
		// touching any session.
		if (configuration == null) {
			LOGGER.warn("Project {} to migrate uploads of is gone.", parameter.projectId());
			return List.of();
		}
		ExternalStorageBackendIndex backendIndex = indexLayer.openGlobalIndex(ExternalStorageBackendIndex.class);
		// The source is null if the project uses no external storage or its backend is no longer
		// in the index. Every copy then fails, so the target is never adopted.
		ExternalStorageBackend source = configuration.usesExternalStorage()
				? backendIndex.getExternalStorageBackend(configuration.getExternalStorageBackend()).orElse(null)
				: null;
		// The public id, not the internal id, forms the key prefix in both storages.
		String projectKey = configuration.getPrimaryPublicId().toString();
		ExternalAnalysisImportSessionIndex sessionIndex = indexLayer
				.openNonHistorizedProjectIndex(ExternalAnalysisImportSessionIndex.class, parameter.projectId());
		ExternalAnalysisStatusIndex statusIndex = indexLayer
				.openNonHistorizedProjectIndex(ExternalAnalysisStatusIndex.class, parameter.projectId());
		// Sessions are opened before the loop, so the loop sees them along with migration sessions
		// left open by earlier runs.
		openSessions(statusIndex, sessionIndex, parameter.targetStorage());

		boolean allMigrated = true;
		// A null resource is allowed and not closed. If creating a client throws, the job fails
		// with the sessions just opened still open.
		try (IArtifactStoreClient sourceClient = source == null ? null : createClient(source, indexLayer);
				IArtifactStoreClient targetClient = createClient(parameter.targetStorage(), indexLayer)) {
			for (ExternalAnalysisSessionInfo session : sessionIndex.getAllSessionInfos().getSecondList()) {
				// Upload sessions that do not migrate are left alone.
				if (!session.isMigration()) {
					continue;
				}
				String error = null;
				try {
					copyArchives(session.getCommit(), indexLayer, parameter.projectId(), sourceClient,
							keyPrefix(source, projectKey), targetClient, keyPrefix(parameter.targetStorage(), projectKey));
				} catch (StorageException e) {
					// Only StorageException counts as a failed upload and lets the loop go on. Any
					// other exception ends the job, leaving the remaining sessions open.
					error = e.getMessage();
					LOGGER.error("Cannot migrate upload {} of project {}: {}", session.getCommit(), projectKey, error);
				}
				// One failed upload keeps the project on its old backend, even though the copied
				// uploads are recorded as migrated.
				allMigrated &= error == null;
				recordStep(statusIndex, session.getCommit(), error == null);
				// Closed whatever the outcome. A later run opens a new session for a commit only
				// if its status lacks a step whose state counts as migration done.
				sessionIndex.closeSession(session.getSessionId());
			}
		}
		// Both clients are closed by now; the project switches only after every upload was copied.
		if (allMigrated) {
			useTargetStorage(configuration, parameter.targetStorage(), backendIndex, indexLayer);
		}
		return List.of();
	}

	/** Opens a migration session for each upload commit whose status has no completed migration step. */
	private static void openSessions(ExternalAnalysisStatusIndex statusIndex,
			ExternalAnalysisImportSessionIndex sessionIndex, ExternalStorageBackend target) throws StorageException {
		// All statuses are read under the index lock.
		List<ExternalAnalysisStatusInfo> statuses = statusIndex
				.computeWithLock(ExternalAnalysisStatusIndex.LockedIndexAccess::getAllDetailedStatuses);
		for (ExternalAnalysisStatusInfo status : statuses) {
			if (status.getProcessingSteps().stream().noneMatch(step -> step.getStatus().isMigrationDone())) {
				// The id is derived from the commit, so a rerun replaces the commit's open session
				// instead of adding a second one.
				sessionIndex.openSession(new ExternalAnalysisSessionInfo("migration#"
						+ status.getCommit().toServiceCallFormat(), status.getCommit(),
						target.externalStorageBackendName(), true));
			}
		}
	}

	/** Copies the report archives of the upload commit from the source to the target below its key prefix. */
	private static void copyArchives(CommitDescriptor commit, IndexLayer indexLayer, InternalProjectId projectId,
			IArtifactStoreClient sourceClient, String sourcePrefix, IArtifactStoreClient targetClient,
			String targetPrefix) throws StorageException {
		// Thrown per upload, so each one is recorded as failed instead of the job stopping.
		if (sourceClient == null) {
			throw new StorageException("The project names no external storage backend that holds its uploads.");
		}
		List<ExternalAnalysisReportArchiveInfo> archives = indexLayer
				.openNonHistorizedProjectIndex(ExternalAnalysisReportArchiveIndex.class, projectId)
				.getReportArchiveInfos(commit);
		// A commit without archive infos copies nothing and counts as migrated.
		for (ExternalAnalysisReportArchiveInfo archive : Objects.requireNonNullElse(archives,
				List.<ExternalAnalysisReportArchiveInfo>of())) {
			String key = archive.archivePath();
			// With source prefix "up/p1", key "up/p1/a.zip" becomes "/a.zip". Under target prefix
			// "new/p1" it is written to "new/p1/a.zip". A key outside the prefix, such as
			// "x/b.zip", goes to "new/p1/x/b.zip".
			String relativeKey = key.startsWith(sourcePrefix) ? key.substring(sourcePrefix.length()) : "/" + key;
			targetClient.writeObject(targetPrefix + relativeKey, sourceClient.readObject(key));
		}
	}

	/** Appends the migration step to the status of the upload commit. */
	private static void recordStep(ExternalAnalysisStatusIndex statusIndex, CommitDescriptor commit, boolean migrated)
			throws StorageException {
		EExternalAnalysisProcessingStatus state = migrated ? EExternalAnalysisProcessingStatus.MIGRATED
				: EExternalAnalysisProcessingStatus.MIGRATION_FAILED;
		// Reading the status, adding the step and writing it back all happen under the lock, so
		// concurrent status updates are not lost.
		statusIndex.computeWithLock(index -> {
			ExternalAnalysisStatusInfo status = index.getStatus(commit);
			status.addProcessingStep(
					new ExternalAnalysisProcessingStepInfo(state, !migrated, System.currentTimeMillis(), true));
			return index.setStatus(status, List.of(), null);
		});
	}

	/** Lets the project name the target backend, stored first if the backend index does not hold it. */
	private static void useTargetStorage(ProjectConfiguration configuration, ExternalStorageBackend target,
			ExternalStorageBackendIndex backendIndex, IndexLayer indexLayer) throws Exception {
		// A backend of the same name already in the index is kept as it is, even if its settings
		// differ from the target.
		if (backendIndex.getExternalStorageBackend(target.externalStorageBackendName()).isEmpty()) {
			backendIndex.setExternalStorageBackend(target);
		}
		// The configuration is changed in memory only. The refresh below hands it on, recorded for
		// MIGRATION_USER.
		configuration.setExternalStorageBackend(target.externalStorageBackendName());
		new ProjectCreator(indexLayer, MIGRATION_USER, EInitializationReason.PROJECT_CREATION)
				.refreshProject(configuration, false, false, false, false);
	}

	/** Returns the key prefix of the project's uploads in the backend, as the external storage connector reads it. */
	private static String keyPrefix(ExternalStorageBackend backend, String projectKey) {
		// Prefix "uploads" and project key "p1" give "uploads/p1". Without a backend, the prefix
		// is "".
		return backend == null ? "" : String.join("/", backend.uploadPathPrefix(), projectKey);
	}

	/** Opens a client of the backend with its credentials. */
	private static IArtifactStoreClient createClient(ExternalStorageBackend backend, IndexLayer indexLayer)
			throws StorageException, ConnectorValidationException {
		ExternalCredentials credentials = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class)
				.getExternalCredentials(backend.credentialsName());
		// Missing credentials fail the client creation, and so the whole job.
		if (credentials == null) {
			throw new StorageException("No credentials named '" + backend.credentialsName() + "'.");
		}
		return ArtifactStoreUtils.getClientForProtocol(backend, credentials, indexLayer);
	}

	/**
	 * The parameter of a migration job.
	 *
	 * @param projectId the project whose uploads are migrated
	 * @param targetStorage the backend the uploads are migrated to
	 */
	public record JobParameter(InternalProjectId projectId, ExternalStorageBackend targetStorage) {
	}
}
