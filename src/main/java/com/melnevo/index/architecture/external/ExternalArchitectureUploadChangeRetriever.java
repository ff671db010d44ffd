package com.melnevo.index.architecture.external;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Adds the commits of the architecture uploads ({@link ExternalArchitectureUploadIndex}) to the commit tree of the
 * architecture uploads, each on top of the previous upload of its branch; an upload that is gone rolls its branch
 * back.
 */
public class ExternalArchitectureUploadChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** The commit tree of the architecture uploads. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	/**
	 * Returns every stored upload of every branch on each run.
	 */
	@Override
	protected Collection<ParentedCommitDescriptor> getExternalUploadCommits() throws StorageException {
		List<ParentedCommitDescriptor> commits = new ArrayList<>();
		for (CommitDescriptor commit : getIndexLayer().openNonCommitResolvingProjectStorageSystem(getProjectId())
				.openProjectIndex(ExternalArchitectureUploadIndex.class, null).getCommits()) {
			// Only the branch and timestamp of the stored commit are kept. The parent list is
			// empty.
			commits.add(new ParentedCommitDescriptor(commit.getBranchName(), commit.getTimestamp(), List.of()));
		}
		return commits;
	}

	@Override
	protected EExternalUploadType getUploadType() {
		return EExternalUploadType.ARCHITECTURE;
	}
}
