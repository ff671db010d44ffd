package com.melnevo.index.external.update;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.IPreAnnouncingAnalysisStep;
import com.melnevo.core.committree.CommitSchedulingResult;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.index.repository.ChangeRetrieverUtils;
import com.melnevo.index.repository.FirstCodeCommitIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.TimestampAdjustmentIndex;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * Change persister for external uploads: marks the scheduled commit as processed in the commit
 * tree, records the upload as processed and persists the tree. A scheduled commit missing from the
 * tree resets the tree and requests a rollback.
 */
@NullMarked
public abstract class ExternalUploadChangePersisterBase extends ChangePersisterAnalysisStep
		implements IPreAnnouncingAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Adjusts timestamps and tracks updated revisions. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected TimestampAdjustmentIndex timestampAdjustmentIndex;

	/** Stores the first code commit per branch. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected FirstCodeCommitIndex firstCodeCommitIndex;

	/** Stores the processed external uploads. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryRevisionIndex repositoryRevisionIndex;

	@Override
	protected Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> executeChangePersister()
			throws Exception {
		try {
			CommitTree commitTree = getCommitTreeIndex().loadTree();
			// The scheduling commit carries the adjusted timestamp, so the lookup is by adjusted
			// descriptor rather than the original one.
			CommitTreeNode commitTreeNode = commitTree.findScheduledNodeByAdjustedCommitDescriptor(getSchedulingCommit());
			if (commitTreeNode == null) {
				LOGGER.error("Could not find scheduled commit {} in commit tree", getSchedulingCommit());
				return resetCommitTreeAndCreateRollbackRequest(getSchedulingCommit());
			}
			// Must be marked before scheduling is extracted below, so that this node counts as
			// processed when successors are evaluated.
			commitTreeNode.setProcessed();

			getCommitTreeNodeAdjuster().adjustTimestamps(commitTree.getAllRawNodes());
			// The predicate rejects every node, so this call never newly selects nodes of its own;
			// it yields the follow-up actions from the updated tree state.
			CommitSchedulingResult commitSchedulingResult = commitTree.extractAndUpdateSchedulableCommits(node -> false);

			List<IPostTriggerAction.IChangePersisterPostTriggerAction> actions = commitSchedulingResult.changePersisterPostTriggerActions(
					this.getClass(), getUploadType().getConnectorId());

			LOGGER.debug("Resulting actions: {}.", actions);

			// Persisting comes after computing the actions, so a failure here leaves the tree
			// unsaved while the exception escapes to the caller.
			persistChanges(commitTree);
			return actions;
		} catch (RepositoryNeedsRollbackException e) {
			return resetCommitTreeAndCreateRollbackRequest(getSchedulingCommit(), e);
		} catch (StorageException e) {
			// Storage failures are logged and passed on to the caller, so the step does not end
			// as a success.
			LOGGER.error(e.getMessage(), e);
			throw e;
		}
	}

	private void persistChanges(CommitTree commitTree) throws StorageException {
		// Only code uploads define the first code commit of a branch; other upload types must not
		// move it.
		if (getUploadType().isCodeUpload()) {
			firstCodeCommitIndex.insertCodeCommit(getSchedulingCommit());
		}
		String revision = getUploadType().getRevisionName(getSchedulingCommit());
		repositoryRevisionIndex.setProcessedCommit(
				new RepositoryRevisionIndex.RevisionAndRepository(revision, getUploadType().getConnectorId()),
				getSchedulingCommit()
		);
		// The tree is written last, after both indexes are updated.
		commitTree.persist();
	}

	/**
	 * Returns an adjuster that skips nodes before the first code commit of each branch and reports skipped nodes to
	 * {@link #reportSkippedNode(CommitTreeNode)}.
	 */
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		return new SkipNodesBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit, this::reportSkippedNode);
	}

	/**
	 * Resets the commit tree for the given commit and turns any rollback exceptions into a
	 * rollback request.
	 */
	private Collection<IPostTriggerAction.RequestRollback> resetCommitTreeAndCreateRollbackRequest(
			CommitDescriptor originalInputCommit,
			RepositoryNeedsRollbackException... rollbackExceptions
	) throws StorageException {
		return ChangeRetrieverUtils.resetCommitTreeAndCreateRollbackRequest(
				originalInputCommit, getCommitTreeIndex(), null, rollbackExceptions
		);
	}

	/**
	 * Called when a commit node is skipped. This is a hook for subclasses that want to do something with the node. By
	 * default, this method does nothing.
	 */
	protected void reportSkippedNode(CommitTreeNode node) {
		// Method is a hook for sub classes
	}

	protected abstract CommitTreeIndex getCommitTreeIndex();

	protected abstract EExternalUploadType getUploadType();

}
