package com.melnevo.core.index;

import java.util.List;
import java.util.Optional;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.index.schema.IStoreDecorator;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;

/**
 * A project storage system that also resolves {@link UnresolvedCommitDescriptor}s (which may leave the branch or the
 * timestamp open) to {@link CommitDescriptor}s through the project's {@link MetaIndex} and
 * {@link CommitDescriptorIndex}.
 */
public class CommitResolvingStorageSystem extends ProjectStorageSystem {

	/** Constructor for a view on the stores of the project storage system with the given decorators. */
	public CommitResolvingStorageSystem(ProjectStorageSystem projectStorageSystem, List<IStoreDecorator> decorators) {
		super(projectStorageSystem, decorators);
	}

	/**
	 * Resolves the commit: a missing branch is the project's default branch; a head commit is the newest commit of
	 * the branch, or the head of the branch if it has no commit yet.
	 */
	public CommitDescriptor resolveCommit(UnresolvedCommitDescriptor commit) throws StorageException {
		String branchName = commit.getBranchName();
		if (branchName == null) {
			// The default branch is read from the meta index on each call.
			branchName = openProjectIndex(MetaIndex.class, null).getDefaultBranchName();
		}
		if (!commit.isHeadCommit()) {
			// A given timestamp is taken as is. It is not checked against the stored commits, so
			// it may lie between two of them.
			return new CommitDescriptor(branchName, commit.getTimestamp());
		}
		// A head commit is pinned to the timestamp of the branch's newest stored commit. A later
		// read with the result sees that commit even after new ones are stored.
		Optional<ParentedCommitDescriptor> latest = openProjectIndex(CommitDescriptorIndex.class, null)
				.getLatestCommitForBranch(branchName);
		if (latest.isPresent()) {
			return new CommitDescriptor(branchName, latest.get().getTimestamp());
		}
		// A branch without stored commits stays at the head timestamp.
		return new CommitDescriptor(branchName, CommitDescriptor.HEAD_TIMESTAMP);
	}
}
