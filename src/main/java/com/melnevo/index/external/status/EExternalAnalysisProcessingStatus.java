package com.melnevo.index.external.status;

/** The processing states of an external upload. */
public enum EExternalAnalysisProcessingStatus {

	/** The upload is found and waits for processing. */
	QUEUED(false, false),

	/** The upload is processed. */
	PROCESSED(false, false),

	/** Processing the upload failed. */
	FAILED(false, false),

	/** The upload is being deleted. */
	DELETING(false, false),

	/** The upload was copied to the external storage backend its project migrates to. */
	MIGRATED(true, true),

	/** Copying the upload to the external storage backend its project migrates to failed. */
	MIGRATION_FAILED(true, false);

	/** Whether the state is reached by migrating the upload to another storage. */
	private final boolean migrationStep;

	/** Whether the state means the upload is migrated. */
	private final boolean migrationDone;

	/**
	 * Only MIGRATED is both a migration step and done; MIGRATION_FAILED is a migration step that
	 * is not done, and all other states are neither.
	 */
	EExternalAnalysisProcessingStatus(boolean migrationStep, boolean migrationDone) {
		this.migrationStep = migrationStep;
		this.migrationDone = migrationDone;
	}

	/** Returns whether the state is reached by migrating the upload to another storage. */
	public boolean isMigrationStep() {
		return migrationStep;
	}

	/** Returns whether the state means the upload is migrated. */
	public boolean isMigrationDone() {
		// True only for MIGRATED.
		return migrationDone;
	}
}
