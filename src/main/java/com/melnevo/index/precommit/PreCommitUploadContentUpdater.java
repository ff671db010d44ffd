package com.melnevo.index.precommit;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryChangeEntry.EChangeType;
import com.melnevo.index.repository.RepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryContentIndex;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.assertion.CCSMAssert;

/**
 * Stores what a staging commit of a pre-commit upload brings to its pre-commit branch, as the content updater of a
 * repository connector does for a commit: the uploaded text of the new and changed files in the
 * {@link RepositoryContentIndex} at the commit (deleted files are removed), the changed files in the
 * {@link RepositoryChangeIndex} of the pre-commit uploads and the commit's entry in the {@link RepositoryLogIndex}.
 */
public class PreCommitUploadContentUpdater extends ChangeProcessorAnalysisStep {

	/** The changed files of the pre-commit uploads. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private RepositoryChangeIndex changeIndex;

	/** The repository log. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogIndex logIndex;

	@Override
	public void execute() throws StorageException {
		CommitDescriptor commit = getSchedulingCommit();
		ProjectStorageSystem storageSystem = getIndexLayer().openNonCommitResolvingProjectStorageSystem(getProjectId());
		// All staging and content reads and writes happen at the scheduling commit itself.
		HistoryAccessOption atCommit = HistoryAccessOption.readCommit(commit);
		PreCommitUploadCommit upload = storageSystem.openProjectIndex(PreCommitUploadStagingIndex.class, atCommit)
				.getCommitInfo();
		// The staging commit may be gone if its pre-commit branch was cleared after scheduling;
		// that fails the step here.
		CCSMAssert.isNotNull(upload, () -> "No staging commit of a pre-commit upload at " + commit);
		// Content is written at this commit. Files the upload does not touch are inherited from
		// the parent or from the branch origin.
		RepositoryContentIndex contentIndex = storageSystem.openProjectIndex(RepositoryContentIndex.class, atCommit);
		List<RepositoryChangeEntry> changes = new ArrayList<>();
		// New files are written first, then changed files, then deletions. A path in several lists
		// ends with the last operation, so a deletion wins.
		for (int i = 0; i < upload.getNewFiles().size(); i++) {
			contentIndex.setContent(upload.getNewFiles().getFirst(i), upload.getNewFiles().getSecond(i));
			changes.add(new RepositoryChangeEntry(commit, upload.getNewFiles().getFirst(i), EChangeType.ADDED, null));
		}
		for (int i = 0; i < upload.getChangedFiles().size(); i++) {
			contentIndex.setContent(upload.getChangedFiles().getFirst(i), upload.getChangedFiles().getSecond(i));
			changes.add(new RepositoryChangeEntry(commit, upload.getChangedFiles().getFirst(i), EChangeType.MODIFIED,
					null));
		}
		for (String path : upload.getDeletedFiles()) {
			contentIndex.removeContent(path);
			changes.add(new RepositoryChangeEntry(commit, path, EChangeType.DELETED, null));
		}
		// All change entries are added in one call, after all content is stored.
		changeIndex.addChangedFiles(changes);
		// The log entry counts files per list, takes the user from the pre-commit branch name and
		// carries the staging commit's timestamp.
		logIndex.setEntry(new RepositoryLogEntry(EExternalUploadType.PRE_COMMIT.getRevisionName(commit), commit,
				"Pre-commit upload", PreCommitUtils.extractPrecommitUserName(commit.getBranchName()), upload.getNewFiles().size(), upload.getChangedFiles().size(),
				upload.getDeletedFiles().size(), EExternalUploadType.PRE_COMMIT.getConnectorId(),
				ECommitType.CODE_COMMIT, upload.getTimestamp()));
	}

	@Override
	public Set<String> getWriteStores() {
		// The content index is opened by hand at the commit, not injected, so its store must be
		// added to the stores written here.
		Set<String> stores = new HashSet<>(super.getWriteStores());
		stores.add(RepositoryContentIndex.NAME);
		return stores;
	}
}
