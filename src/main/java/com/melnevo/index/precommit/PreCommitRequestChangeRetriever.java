package com.melnevo.index.precommit;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import java.util.Collection;

import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;

/** Adds the commits of the active pre-commit requests to the pre-commit commit tree. */
public class PreCommitRequestChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** The active pre-commit requests. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ActivePreCommitRequestsIndex activePreCommitRequestsIndex;

	/** The commit tree of the pre-commit uploads. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected Collection<ParentedCommitDescriptor> getExternalUploadCommits() throws StorageException {
		// Commits come with their parents already set. They are listed even when their request is
		// gone.
		return activePreCommitRequestsIndex.getPreCommitCommits();
	}

	@Override
	protected EExternalUploadType getUploadType() {
		// This must match the upload type of the matching change persister.
		return EExternalUploadType.PRE_COMMIT;
	}
}
