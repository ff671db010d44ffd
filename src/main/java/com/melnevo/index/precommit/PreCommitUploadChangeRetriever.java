package com.melnevo.index.precommit;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.branched.IBranchCommitInfo;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Adds the staging commits of the pre-commit uploads ({@link PreCommitUploadStagingIndex}) to the pre-commit commit
 * tree, each with the commit it was uploaded on top of as parent. A staging commit that is gone (its pre-commit
 * branch was cleared) rolls its branch back.
 */
public class PreCommitUploadChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** The commit tree of the pre-commit uploads. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected Collection<ParentedCommitDescriptor> getExternalUploadCommits() throws StorageException {
		ProjectStorageSystem storageSystem = getIndexLayer().openNonCommitResolvingProjectStorageSystem(getProjectId());
		List<ParentedCommitDescriptor> commits = new ArrayList<>();
		for (IBranchCommitInfo commitInfo : storageSystem.openBranchingLayer(PreCommitUploadStagingIndex.class)
				.getCommitInfos()) {
			PreCommitUploadCommit uploadCommit = storageSystem.openProjectIndex(PreCommitUploadStagingIndex.class,
					HistoryAccessOption.readCommit(commitInfo.toCommitDescriptor())).getCommitInfo();
			if (uploadCommit != null) {
				commits.add(new ParentedCommitDescriptor(commitInfo.getBranchName(), commitInfo.getTimestamp(),
						List.of(uploadCommit.getParentCommit())));
			}
		}
		return commits;
	}

	@Override
	protected EExternalUploadType getUploadType() {
		return EExternalUploadType.PRE_COMMIT;
	}
}
