/*
 * Runs the analysis step for an externally uploaded commit and hands the affected commit-tree
 * nodes to subclasses. execute checks that the delta is non-empty, finds the scheduling commit's
 * node by branch and timestamp, and loads its parented descriptor into parentedSchedulingCommit
 * for subclasses to read. It then collects further nodes that must be scanned, reverses them,
 * appends the scheduling node and calls processCommitsForNodes once. Failed checks call
 * markUploadAsFailed before throwing AssertionError, while a skipped node ends the step without
 * any processing. Helper methods write the repository log entry and the per-file log entries.
 */
package com.melnevo.index.external.update;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryContentUpdaterUtils;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.history.ElementHistoryIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.pattern.StringTransformation;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.Contract;
import org.jspecify.annotations.Nullable;

/**
 * Abstract base class for classes updating various indices based on the external upload.
 */
public abstract class ExternalUploadContentUpdaterBase extends ChangeProcessorAnalysisStep {

	/**
	 * Used only when the additional nodes to scan cannot be resolved.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Abstract index for commit descriptors as scheduled by connectors. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected CommitDescriptorIndex commitDescriptorIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ElementHistoryIndex elementHistoryIndex;

	/**
	 * Written by writeRepositoryLogEntry.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogIndex logIndex;

	/**
	 * Written by writeRepositoryLogFileEntries.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogFileIndex logFileIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	/**
	 * The {@link ParentedCommitDescriptor} corresponding to the CommitDescriptor scheduled for this analysis if there
	 * is one. Null otherwise.
	 */
	protected ParentedCommitDescriptor parentedSchedulingCommit;

	/** Updates the index with the given content. */
	@Override
	public final void execute() throws StorageException, RepositoryException {
		CommitDescriptor currentCommit = getSchedulingCommit();
		// This check and the later ones use assertAndDoFinally, so subclasses can record the
		// failure before the AssertionError is thrown.
		assertAndDoFinally(!getCommitTreeDelta().isEmpty(), () -> "May not schedule with empty delta", currentCommit);

		CommitTree commitTree = getCommitTreeIndex().loadTree();
		ICommitTreeNode commitTreeNode = commitTree.getNodeByBranchAndAdjustedTimestamp(
				currentCommit.getBranchName(), currentCommit.getTimestamp());
		// A missing node means the tree has no node for this branch and adjusted timestamp.
		assertAndDoFinally(commitTreeNode != null, () -> "Expected commit tree to contain node for " + currentCommit,
				currentCommit);

		// requireNonNull only satisfies null analysis, since a null node has already thrown above.
		if (Objects.requireNonNull(commitTreeNode).getState() == ECommitTreeNodeState.SKIPPED) {
			// A skipped node returns quietly: nothing is processed and the upload is not marked as
			// failed.
			return;
		}
		// Stored in the field so subclasses can read it while processCommitsForNodes runs. It is
		// null when the index has no such commit.
		parentedSchedulingCommit = commitDescriptorIndex.getCommit(currentCommit);
		// On a pre-commit branch a missing descriptor raises a rollback for that branch, with
		// value 1, instead of the assertion below.
		if (parentedSchedulingCommit == null && PreCommitUtils.isPreCommitBranch(currentCommit)) {
			throw new RepositoryNeedsRollbackException("The injected commit " + currentCommit +
					" does not exist! Resetting pre-commits on branch " + currentCommit.getBranchName(),
					Collections.singletonMap(currentCommit.getBranchName(), 1L));

		}
		assertAndDoFinally(parentedSchedulingCommit != null,
				() -> "Expected commit " + currentCommit + " to be present in commit descriptor index!", currentCommit);

		PairList<ICommitTreeNode, EChangeEntryOrigin> additionalNodes;
		try {
			// The utility returns nodes paired with their change-entry origin. Only the nodes are
			// passed on later.
			additionalNodes = RepositoryContentUpdaterUtils.determineRequiredAdditionalNodesToBeScanned(
					parentedSchedulingCommit, commitTreeNode, new BranchRenamingCommitTreeFacade(commitTree,
							new StringTransformation(), getCommitTreeIndex()), commitDescriptorIndex, false);
		} catch (CommitResolutionException e) {
			LOGGER.error("Failed to determine required additional nodes to be scanned for commit '{}'.",
					currentCommit, e);
			// The failure is logged and the upload is marked as failed; no nodes are processed.
			markUploadAsFailed("Failed to determine required additional nodes to be scanned for commit '"
					+ currentCommit + "'.", currentCommit);
			// Returns normally rather than throwing, so the step ends without processing any node.
			return;
		}
		// Reverses the order the utility returned. For a result [A, B], processing order becomes
		// B, A, and then the scheduling node.
		additionalNodes = additionalNodes.reversed();
		// Add the scheduling commit's node last
		additionalNodes.add(commitTreeNode, EChangeEntryOrigin.EXTERNAL_UPLOAD);
		// getFirstList drops the origins, including EXTERNAL_UPLOAD, so subclasses receive nodes
		// only.
		processCommitsForNodes(additionalNodes.getFirstList());
	}

	/**
	 * The contract tells static analysis that a false condition never returns, which lets callers
	 * dereference checked values afterwards. The message supplier is evaluated twice, once for the
	 * failure record and once for the error.
	 */
	@Contract("false, _, _ -> fail")
	private void assertAndDoFinally(boolean condition, Supplier<String> errorMessage, CommitDescriptor currentCommit) throws StorageException {
		if (!condition) {
			markUploadAsFailed(errorMessage.get(), currentCommit);
			throw new AssertionError(errorMessage.get());
		}
	}

	/**
	 * Marks the upload as failed. The default implementation does nothing; subclasses may override it.
	 */
	protected void markUploadAsFailed(String errorMessage, CommitDescriptor currentCommit) throws StorageException {
		// No-op by default.
	}

	/**
	 * Returns the delta to be added as part of this analysis.
	 */
	protected abstract KeyDelta getCommitTreeDelta();

	/**
	 * Receives the nodes in processing order. The list is never empty, because execute always
	 * appends the scheduling commit's node last.
	 */
	protected abstract void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException;

	/**
	 * Supplies the tree used both for the node lookup and inside the branch-renaming facade.
	 */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/**
	 * Recorded in every entry written by writeRepositoryLogEntry.
	 */
	protected abstract ECommitType getCommitType();

	/**
	 * Overload that writes no upload date, passing null as the timestamp.
	 */
	protected void writeRepositoryLogEntry(CommitDescriptor commit, EExternalUploadType uploadType,
			String commitMessage, String commitUser, int numAddedFiles, int numEditedFiles, int numDeletedFiles)
			throws StorageException {
		writeRepositoryLogEntry(commit, uploadType, commitMessage, commitUser, numAddedFiles, numEditedFiles,
				numDeletedFiles, null);
	}

	/**
	 * Write an entry in the {@link RepositoryLogIndex} to have some metadata about the uploaded result.
	 * <p>
	 * When calling this method, ensure that each file is represented as a {@link RepositoryLogFileEntry} in the
	 * {@link RepositoryLogFileIndex}!
	 */
	protected void writeRepositoryLogEntry(CommitDescriptor commit, EExternalUploadType uploadType, @Nullable String commitMessage, String commitUser,
										   int numAddedFiles, int numEditedFiles, int numDeletedFiles, @Nullable Long uploadDateTimestamp)
			throws StorageException {
		// A null commit fails here with a NullPointerException before anything is written. The
		// upload type derives the revision name from the commit.
		String revision = uploadType.getRevisionName(Objects.requireNonNull(commit, "Must pass a non-null commit to store a log entry."));
		RepositoryLogEntry logEntry = new RepositoryLogEntry(revision, commit, commitMessage, commitUser,
				numAddedFiles, numEditedFiles, numDeletedFiles, uploadType.getConnectorId(),
				getCommitType(), uploadDateTimestamp);
		// Writes only the commit-level entry, so callers must write the file entries separately.
		logIndex.setEntry(logEntry);
	}

	/**
	 * Write entries in the {@link RepositoryLogFileIndex} for the added or changed and the deleted files of a
	 * commit.
	 */
	protected void writeRepositoryLogFileEntries(CommitDescriptor commit, Collection<UniformPath> addedOrChangedFiles, List<UniformPath> deletedFiles,
												 ECommitType commitType) throws StorageException {
		// Entries are collected first so that all of them go into the index in one insert.
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>();
		for (UniformPath uniformPath : addedOrChangedFiles) {
			// The last argument false marks the file as added or changed.
			logFileEntries.add(new RepositoryLogFileEntry(commit, uniformPath, commitType, null,
					false));
		}
		for (UniformPath uniformPath : deletedFiles) {
			// The last argument true marks the file as deleted. A path present in both collections
			// gets two entries.
			logFileEntries.add(new RepositoryLogFileEntry(commit, uniformPath, commitType, null,
					true));
		}
		// Both collections empty yields an insert of an empty list.
		logFileIndex.insertEntries(logFileEntries);
	}

}
