package com.melnevo.index.reviews;

import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.branched.IBranchCommitInfo;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Applies the uploaded review statuses of a project ({@link ElementReviewUploadIndex}) to its
 * {@link ElementReviewStatusIndex}. Each upload newer than the newest commit of its branch sets the status of its file
 * at its own timestamp and becomes a commit of the branch (child of the previous newest), so reads at the branch head
 * see it. As a trigger, each job applies the uploads of its project.
 */
public class ElementReviewChangeRetriever implements ITrigger {

	@Override
	public List<IPostTriggerAction> execute(ScheduledJob job, IndexLayer indexLayer) throws StorageException {
		ProjectStorageSystem storageSystem = indexLayer.openProjectStorageSystem(job.getJob().getInternalProjectId());
		CommitDescriptorIndex commitIndex = storageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		for (IBranchCommitInfo upload : storageSystem.openBranchingLayer(ElementReviewUploadIndex.class)
				.getCommitInfos()) {
			Optional<ParentedCommitDescriptor> latestCommit = commitIndex.getLatestCommitForBranch(upload.getBranchName());
			// Uploads at or before the branch head are skipped, so running the trigger again
			// applies none of them twice. An upload with the same timestamp as the head is skipped
			// as well.
			if (latestCommit.isPresent() && latestCommit.get().getTimestamp() >= upload.getTimestamp()) {
				continue;
			}
			ElementReviewCommit commitInfo = storageSystem.openProjectIndex(ElementReviewUploadIndex.class,
					HistoryAccessOption.readCommit(upload.toCommitDescriptor())).getCommitInfo();
			// An upload without commit info sets no status but still becomes a commit below, so
			// later runs skip it.
			if (commitInfo != null) {
				storageSystem.openProjectIndex(ElementReviewStatusIndex.class,
						HistoryAccessOption.readTimestamp(upload.getBranchName(), upload.getTimestamp()))
						.setReviewStatus(commitInfo.getUniformPath(), commitInfo.toReviewStatus());
			}
			// The previous newest commit becomes the only parent; on a branch without commits the
			// upload becomes a root commit.
			List<CommitDescriptor> parents = latestCommit.map(commit -> List.of(commit.getCommit())).orElse(List.of());
			// This commit is what the head check above compares against, which keeps the upload
			// from being applied again.
			commitIndex.addCommit(new ParentedCommitDescriptor(upload.getBranchName(), upload.getTimestamp(), parents));
		}
		return List.of();
	}

	@Override
	public Set<String> getWriteStores() {
		// This must name every store that execute writes: the status index and the commit index.
		return Set.of(ElementReviewStatusIndex.NAME, CommitDescriptorIndex.NAME);
	}
}
