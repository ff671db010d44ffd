package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangePersisterBase;

/** Marks an upload commit of an S3 connector as processed in the connector's commit tree. */
public class S3ChangePersister extends ExternalUploadChangePersisterBase {

	/** The commit tree of the connector. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	/**
	 * The same upload type as the connector's retriever and content updater.
	 */
	@Override
	protected EExternalUploadType getUploadType() {
		return EExternalUploadType.EXTERNAL_STORAGE;
	}
}
