package com.melnevo.index.architecture.external;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangePersisterBase;

/** Marks a commit of an architecture upload as processed in the commit tree of the architecture uploads. */
public class ArchitectureUploadChangePersister extends ExternalUploadChangePersisterBase {

	/** The commit tree of the architecture uploads. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		// The actual index name is set per trigger by the configurator. This is the commit tree of
		// the architecture uploads, not that of the code repository.
		return commitTreeIndex;
	}

	@Override
	protected EExternalUploadType getUploadType() {
		return EExternalUploadType.ARCHITECTURE;
	}
}
