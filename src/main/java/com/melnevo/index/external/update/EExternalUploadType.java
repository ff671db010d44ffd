package com.melnevo.index.external.update;

import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.index.architecture.external.ArchitectureUploadChangePersister;
import com.melnevo.index.precommit.PreCommitRequestChangePersister;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConstants;
import com.melnevo.index.repository.artifact_store.s3.S3ChangePersister;

import org.conqat.engine.index.shared.CommitDescriptor;

/**
 * The kinds of external uploads, each with the connector that its upload commits belong to and the change persister
 * that the change retriever schedules for them.
 */
public enum EExternalUploadType {

	/** Reports that external tools put into the external storage backend of a project. */
	EXTERNAL_STORAGE(ExternalStorageConstants.REPOSITORY_IDENTIFIER, S3ChangePersister.class, false),

	/** Local changes of a developer uploaded for pre-commit analysis. */
	PRE_COMMIT("pre-commit", PreCommitRequestChangePersister.class, true),

	/** Architecture files uploaded through the architecture upload service. */
	ARCHITECTURE("architecture-upload", ArchitectureUploadChangePersister.class, false);

	/** The identifier of the connector of the uploads. */
	private final String connectorId;

	/** The change persister of the uploads. */
	private final Class<? extends ChangePersisterAnalysisStep> changePersisterClass;

	/** Whether the uploads hold code. */
	private final boolean codeUpload;

	/**
	 * Only PRE_COMMIT is a code upload, so only its commits are inserted as a branch's first code
	 * commit by the change persister.
	 */
	EExternalUploadType(String connectorId, Class<? extends ChangePersisterAnalysisStep> changePersisterClass,
			boolean codeUpload) {
		this.connectorId = connectorId;
		this.changePersisterClass = changePersisterClass;
		this.codeUpload = codeUpload;
	}

	/** Returns the identifier of the connector of the uploads. */
	public String getConnectorId() {
		// Also used as the connector id of scheduled actions and of processed revisions, so the
		// commits of each type stay apart.
		return connectorId;
	}

	/** Returns the change persister of the uploads. */
	public Class<? extends ChangePersisterAnalysisStep> getChangePersisterClass() {
		return changePersisterClass;
	}

	/** Returns whether the uploads hold code, so that the first of a branch is its first code commit. */
	public boolean isCodeUpload() {
		return codeUpload;
	}

	/** Returns the name under which the repository log and revision index know the upload commit. */
	public String getRevisionName(CommitDescriptor commit) {
		// The connector prefix keeps the same commit of different upload types apart. For example,
		// a pre-commit upload becomes "pre-commit:" followed by the commit's service call format.
		return connectorId + ":" + commit.toServiceCallFormat();
	}
}
