package com.melnevo.index.precommit;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangePersisterBase;

/** Marks a commit of a pre-commit request as processed in the pre-commit commit tree. */
public class PreCommitRequestChangePersister extends ExternalUploadChangePersisterBase {

	/** The commit tree of the pre-commit uploads. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		// The field is injected under the dynamic index name set for this step's trigger.
		return commitTreeIndex;
	}

	@Override
	protected EExternalUploadType getUploadType() {
		// This ties the persister to the pre-commit upload type, as its change retriever does.
		return EExternalUploadType.PRE_COMMIT;
	}
}
