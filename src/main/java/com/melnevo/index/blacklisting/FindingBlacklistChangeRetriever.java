package com.melnevo.index.blacklisting;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.branched.IBranchCommitInfo;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

/**
 * Applies the staged flagging requests of a project ({@link FindingBlacklistStagingIndex}) to its
 * {@link FindingBlacklistIndex}. Each staged commit newer than the newest actual commit of its branch is applied at its
 * own timestamp, oldest first, and becomes an actual commit of the branch (child of the previous newest), so reads at
 * the branch head see the flagging and the staged commit no longer counts as pending. As a trigger, each job applies
 * the staged commits of its project.
 */
public class FindingBlacklistChangeRetriever implements ITrigger {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IndexLayer indexLayer;

	private final InternalProjectId projectId;

	/** Constructor. */
	public FindingBlacklistChangeRetriever(IndexLayer indexLayer, InternalProjectId projectId) {
		this.indexLayer = indexLayer;
		this.projectId = projectId;
	}

	/** Constructor of the trigger, which gets index layer and project with each job. */
	public FindingBlacklistChangeRetriever() {
		// This instance is only a trigger. Its fields stay null, and execute builds a separate
		// instance with the job's index layer and project.
		this(null, null);
	}

	@Override
	public List<IPostTriggerAction> execute(ScheduledJob job, IndexLayer indexLayer) throws StorageException {
		new FindingBlacklistChangeRetriever(indexLayer, job.getJob().getInternalProjectId()).retrieveChanges();
		return List.of();
	}

	@Override
	public Set<String> getWriteStores() {
		// These are the two stores retrieveChanges writes: flaggings and the branch commits it
		// appends.
		return Set.of(FindingBlacklistIndex.NAME, CommitDescriptorIndex.NAME);
	}

	/** Applies all unprocessed staged commits of the project. */
	public void retrieveChanges() throws StorageException {
		ProjectStorageSystem storageSystem = indexLayer.openProjectStorageSystem(projectId);
		CommitDescriptorIndex commitIndex = storageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		for (IBranchCommitInfo stagedCommit : storageSystem.openBranchingLayer(FindingBlacklistStagingIndex.class)
				.getCommitInfos()) {
			String branchName = stagedCommit.getBranchName();
			long timestamp = stagedCommit.getTimestamp();
			Optional<ParentedCommitDescriptor> latestCommit = commitIndex.getLatestCommitForBranch(branchName);
			// A staged commit at or before the newest actual commit counts as applied. For
			// example, with the newest at 100, a staged commit at 100 is skipped and one at 150 is
			// applied and becomes the newest.
			if (latestCommit.isPresent() && latestCommit.get().getTimestamp() >= timestamp) {
				continue;
			}
			// Reading at the staged commit itself yields that request's commit info.
			FindingBlacklistCommit commitInfo = storageSystem.openProjectIndex(FindingBlacklistStagingIndex.class,
					HistoryAccessOption.readCommit(stagedCommit.toCommitDescriptor())).getCommitInfo();
			if (commitInfo != null) {
				// The index is opened at the staged timestamp, so the flaggings are written at the
				// same point in history as the request.
				applyEvents(storageSystem.openProjectIndex(FindingBlacklistIndex.class,
						HistoryAccessOption.readTimestamp(branchName, timestamp)), commitInfo, timestamp);
			}
			// The commit is recorded even when the commit info is null, so that staged commit is
			// not considered again.
			List<CommitDescriptor> parents = latestCommit.map(commit -> List.of(commit.getCommit())).orElse(List.of());
			commitIndex.addCommit(new ParentedCommitDescriptor(branchName, timestamp, parents));
			LOGGER.debug("Applied finding blacklist commit {}:{} of project {}", branchName, timestamp, projectId);
		}
	}

	/** Flags (with the commit's timestamp) or unflags the findings of the commit's events, in order. */
	private static void applyEvents(FindingBlacklistIndex blacklistIndex, FindingBlacklistCommit commitInfo,
			long timestamp) throws StorageException {
		for (FindingBlacklistEvent event : commitInfo.getBlacklistEvents()) {
			Optional<FindingBlacklistInfo> info = event.getBlacklistInfo();
			// An ADD without info changes nothing. A REMOVE goes by finding id, whether or not the
			// removed info is known.
			if (event.getType() == EFindingBlacklistUpdateType.ADD && info.isPresent()) {
				// The stored time is the time of the applied commit, not any timestamp the request
				// carried.
				blacklistIndex.setBlacklistInfo(info.get().withTimestamp(timestamp));
			} else if (event.getType() == EFindingBlacklistUpdateType.REMOVE) {
				blacklistIndex.removeBlacklistInfo(event.getFindingId());
			}
		}
	}
}
