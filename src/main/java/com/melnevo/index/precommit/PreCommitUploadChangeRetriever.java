package com.melnevo.index.precommit;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import com.melnevo.core.precommit.PreCommitUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.branched.IBranchCommitInfo;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Adds the staging commits of the pre-commit uploads ({@link PreCommitUploadStagingIndex}) to the pre-commit commit
 * tree, each on top of the previous staging commit of its branch. The first staging commit of a branch is based on a
 * commit of the repository, which is not in this tree: its branch is forked from that commit instead, so that its
 * analysis sees the files of the repository there. A staging commit that is gone (its pre-commit branch was
 * cleared) rolls its branch back.
 */
public class PreCommitUploadChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** The commit tree of the pre-commit uploads. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	/** The repository commit each staging commit of this run is based on, for those based on one. */
	private final Map<CommitDescriptor, CommitDescriptor> repositoryParents = new HashMap<>();

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected Collection<ParentedCommitDescriptor> getExternalUploadCommits() throws StorageException {
		// Each staging commit is read at exactly its own commit below.
		ProjectStorageSystem storageSystem = getIndexLayer().openNonCommitResolvingProjectStorageSystem(getProjectId());
		List<ParentedCommitDescriptor> commits = new ArrayList<>();
		// Every commit on every branch of the staging index is visited, in each run.
		for (IBranchCommitInfo commitInfo : storageSystem.openBranchingLayer(PreCommitUploadStagingIndex.class)
				.getCommitInfos()) {
			PreCommitUploadCommit uploadCommit = storageSystem.openProjectIndex(PreCommitUploadStagingIndex.class,
					HistoryAccessOption.readCommit(commitInfo.toCommitDescriptor())).getCommitInfo();
			// A commit without upload info, because its branch was cleared, is left out. This is
			// how its branch is rolled back.
			if (uploadCommit == null) {
				continue;
			}
			CommitDescriptor parent = uploadCommit.getParentCommit();
			// The parent is the previous staging commit, which is in this tree, so it is used as a
			// real parent.
			if (PreCommitUtils.isPreCommitBranch(parent)) {
				commits.add(new ParentedCommitDescriptor(commitInfo.getBranchName(), commitInfo.getTimestamp(),
						List.of(parent)));
			} else {
				// The repository parent is not in this tree. The commit is added without parents,
				// and the parent is kept for the fork once the node exists.
				repositoryParents.put(commitInfo.toCommitDescriptor(), parent);
				commits.add(new ParentedCommitDescriptor(commitInfo.getBranchName(), commitInfo.getTimestamp(),
						List.of()));
			}
		}
		return commits;
	}

	/** Forks the branch of each added staging commit that is based on a repository commit from there. */
	@Override
	protected void processCommitsAfterNodesWereAdded(List<CommitDescriptor> commitsThatNodesWereAddedFor)
			throws StorageException {
		ProjectStorageSystem storageSystem = getIndexLayer().openNonCommitResolvingProjectStorageSystem(getProjectId());
		for (CommitDescriptor commit : commitsThatNodesWereAddedFor) {
			// Commits without a recorded repository parent keep their branch origin.
			CommitDescriptor parent = repositoryParents.get(commit);
			if (parent != null) {
				// The branch now starts from the repository commit, so files the upload does not
				// touch are read as the repository has them there.
				storageSystem.setBranchOrigin(commit.getBranchName(), parent);
			}
		}
	}

	@Override
	protected EExternalUploadType getUploadType() {
		return EExternalUploadType.PRE_COMMIT;
	}
}
