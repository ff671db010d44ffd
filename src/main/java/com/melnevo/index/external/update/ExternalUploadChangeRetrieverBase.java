package com.melnevo.index.external.update;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.PostStepParameterInjection;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.IPreAnnouncingAnalysisStep;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.SchedulingConfiguration;
import com.melnevo.core.committree.CommitSchedulingResult;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.IChangeRetrieverCommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.precommit.PreCommitRequestChangeRetriever;
import com.melnevo.index.repository.ChangeRetrieverUtils;
import com.melnevo.index.repository.FirstCodeCommitIndex;
import com.melnevo.index.repository.TimestampAdjustmentIndex;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.configuration.EFeatureToggle;
import org.conqat.engine.core.pattern.StringTransformation;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Change retriever step that adds external upload commits as nodes to an {@link IChangeRetrieverCommitTree} loaded
 * from a {@link CommitTreeIndex}.
 */
@NullMarked
public abstract class ExternalUploadChangeRetrieverBase extends ChangeRetrieverAnalysisStep
		implements IPreAnnouncingAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();
	/** Adjusts timestamps and tracks updated revisions. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected TimestampAdjustmentIndex timestampAdjustmentIndex;
	/** Stores the first code commit per branch. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected FirstCodeCommitIndex firstCodeCommitIndex;
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;
	/** The commit tree we are working on. */
	private IChangeRetrieverCommitTree commitTree;
	/** The default branch name stored in the project meta index. */
	private String defaultBranchName;

	@PostStepParameterInjection
	private void initFields() throws StorageException {
		this.defaultBranchName = projectMetaIndex.getDefaultBranchName();
		commitTree = getCommitTreeIndex().loadTree();
	}

	/**
	 * Reads the current uploads, adds them as tree nodes, adjusts timestamps and schedules the
	 * commits that became ready. Rollback exceptions become rollback requests; storage and
	 * repository failures are logged and yield no actions.
	 */
	@Override
	protected Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> executeChangeRetriever()
			throws Exception {
		try {
			// The adjuster reads the first code commit mapping before the tree grows, so nodes
			// added in this run are judged against that snapshot.
			ICommitTreeNodeAdjuster commitTreeNodeAdjuster = getCommitTreeNodeAdjuster();
			expandCommitTree();
			commitTreeNodeAdjuster.adjustTimestamps(commitTree.getAllRawNodes());

			CommitSchedulingResult commitSchedulingResult = commitTree.extractAndUpdateSchedulableCommits();

			// Persisted before the actions are returned, so the change persister finds the nodes
			// it is scheduled for.
			commitTree.persist();
			return commitSchedulingResult.changeRetrieverActions(
					getUploadType().getChangePersisterClass(), getUploadType().getConnectorId()
			);
		} catch (RepositoryNeedsRollbackException e) {
			// The stored tree loses the nodes after the rollback points, so that the uploads are added anew.
			return ChangeRetrieverUtils.createRollbackRequestForExceptions(
					new BranchRenamingCommitTreeFacade(new StringTransformation(), getCommitTreeIndex()), e);
		} catch (StorageException | RepositoryException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return Collections.emptyList();
	}

	/**
	 * Returns an adjuster that skips nodes before the first code commit of each branch and reports skipped nodes to
	 * {@link #reportSkippedNode(CommitTreeNode)}.
	 */
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		return new SkipNodesBeforeFirstCodeCommit(
				timestampAdjustmentIndex, branchToFirstCodeCommit, this::reportSkippedNode
		);
	}

	/**
	 * Called when a commit node is skipped. This is a hook for subclasses that want to do something with the node. By
	 * default, this method does nothing.
	 */
	protected void reportSkippedNode(CommitTreeNode node) {
		// Method is a hook for sub classes
	}

	/** Gets all new uploads and adds them to the commit tree. */
	private void expandCommitTree() throws RepositoryException {
		try {
			expandCommitTreeFromBaseStore(commitTree);
		} catch (StorageException e) {
			throw new RepositoryException(
					"Had changes in underlying storage system: " + e.getMessage(), e
			);
		}
	}

	private void expandCommitTreeFromBaseStore(IChangeRetrieverCommitTree commitTree) throws StorageException, RepositoryNeedsRollbackException {
		// Make sure, we always process the oldest commits first.
		List<ParentedCommitDescriptor> commits = CollectionUtils.sort(getExternalUploadCommits(), Comparator.naturalOrder());
		// Runs before any node is added, so a deleted upload triggers a rollback instead of
		// leaving a dangling node.
		checkForRollbackDueToDeletedCommits(commitTree, commits);

		List<CommitDescriptor> commitsThatNodesWereAddedFor = new ArrayList<>();
		for (ParentedCommitDescriptor commit : commits) {
			Optional<ICommitTreeNode> addedNode = addNode(commitTree, commit);
			if (addedNode.isPresent()) {
				commitsThatNodesWereAddedFor.add(commit.getCommit());
			}
		}

		processCommitsAfterNodesWereAdded(commitsThatNodesWereAddedFor);
	}

	/**
	 * Any tree node whose original commit is no longer among the uploads forces a rollback of its
	 * branch. Per branch the earliest missing timestamp minus one is kept. For example, missing
	 * nodes at 100 and 50 on one branch give a rollback point of 49.
	 */
	private static void checkForRollbackDueToDeletedCommits(
			IChangeRetrieverCommitTree commitTree,
			Collection<ParentedCommitDescriptor> commits
	) throws RepositoryNeedsRollbackException {
		// Check for commits that no longer exist (deleted among all raw commits)
		Set<CommitDescriptor> rawCommits = commits.stream().map(ParentedCommitDescriptor::getCommit).collect(Collectors.toSet());
		Map<String, Long> rollbackMap = new HashMap<>();
		for (ICommitTreeNode node : commitTree.getAllNodes()) {
			CommitDescriptor nodeCommit = node.getCommitDescriptorWithOriginalTimestamp();
			if (!rawCommits.contains(nodeCommit)) {
				// The original timestamp is compared because the uploads carry unadjusted
				// timestamps.
				rollbackMap.merge(nodeCommit.getBranchName(), nodeCommit.getTimestamp() - 1, Long::min);
			}
		}

		if (!rollbackMap.isEmpty()) {
			throw new RepositoryNeedsRollbackException(
					"Rollback due to changed external upload commits", rollbackMap
			);
		}
	}

	/**
	 * Adds the commit as node to the given {@link IChangeRetrieverCommitTree} if it is not already
	 * present. Returns the added node, if any.
	 *
	 * @param commitTree the commit tree to work on
	 * @param commit     The commit to add.
	 */
	private Optional<ICommitTreeNode> addNode(IChangeRetrieverCommitTree commitTree,
											  ParentedCommitDescriptor commit
	) throws RepositoryNeedsRollbackException, StorageException {
		// check if commit is already contained, then just do nothing.
		if (commitTree.getNodeByRevision(toCommitTreeRevision(commit.getCommit())) != null) {
			// Already present: nothing is added and the commit is not reported as newly added.
			return Optional.empty();
		}

		// get branch name
		String branchName = commit.getBranchName();

		// check if a node for the branch already exists
		Optional<CommitTreeRevision> latestContainedRevisionForBranch = commitTree
				.getLatestContainedRevisionForBranch(branchName)
				.map(revision -> new CommitTreeRevision(revision, branchName));

		// if yes, check latest processed node, fail if it is newer than the one that should be added.
		if (latestContainedRevisionForBranch.isPresent()) {
			// A revision reported as latest for the branch must have a node; otherwise the tree is
			// inconsistent.
			ICommitTreeNode latestContainedNodeForBranch = latestContainedRevisionForBranch.map(commitTree::getNodeByRevision)
					.orElseThrow(() -> new IllegalStateException(
							"Did not find node for revision: %s".formatted(latestContainedRevisionForBranch.get())
					));
			// Throws when the branch already holds a node with a later original timestamp, since
			// adding an older commit after it would break branch order.
			validateLatestContainedNodeForBranchIsOlder(latestContainedNodeForBranch, commit);
		}

		// look for parents
		List<CommitTreeRevision> parentRevisions = new ArrayList<>();
		for (CommitDescriptor parentCommit : commit.getParentCommits()) {
			// but only add the parent if it is available in the commit tree.
			CommitTreeRevision parentRevision = toCommitTreeRevision(parentCommit);
			// A commit whose parent is not yet in the tree is skipped entirely. It is retried on a
			// later run once the parent has been added.
			boolean parentAvailable = commitTree.nodeExists(parentRevision);
			if (parentAvailable) {
				parentRevisions.add(parentRevision);
			} else {
				LOGGER.debug(
						"Parent with revision {} on branch {} does not exist in the commit tree (has not been processed yet).",
						parentRevision.getRevision(),
						parentRevision.getBranchName()
				);
				return Optional.empty();
			}
		}

		// Add latest contained revision for branch as first parent, if it exists within the commit tree.
		if (latestContainedRevisionForBranch.isPresent()) {
			// Without parents, the latest node of the branch becomes the sole parent, which keeps
			// the branch history linear.
			if (parentRevisions.isEmpty()) {
				// if no parent is present, add latest contained node for the branch.
				parentRevisions.addFirst(latestContainedRevisionForBranch.get());
			} else if (!parentRevisions.getFirst().getBranchName().equals(branchName)) {
				// Only if the first parent is not on the same branch as the commit, we induce
				// continuity by adding the most recent revision known for the branch as first parent
				// of the newly added commit.
				parentRevisions.addFirst(latestContainedRevisionForBranch.get());
				// The first parent is on another branch, so the branch's own latest revision is
				// put in front of it to keep branch continuity.
				LOGGER.warn(
						"The branch {} already exists for the commit with the timestamp {} and there is a newer revision ({}). Adding this commit as first parent.",
						branchName, commit.getTimestamp(), latestContainedRevisionForBranch.get()
				);
			}
		}

		// Add the current upload revision to the commit tree
		return Optional.ofNullable(addNode(commitTree, commit, parentRevisions));
	}

	/**
	 * Called after nodes were added for the given commits. This is a hook for subclasses that want to do something with
	 * these commits. By default, this method does nothing.
	 */
	protected void processCommitsAfterNodesWereAdded(List<CommitDescriptor> commitsThatNodesWereAddedFor) throws StorageException {
		// Method is a hook for sub classes
	}

	/**
	 * Equal timestamps pass; only a strictly newer existing node forces a rollback to just before
	 * the new commit.
	 */
	private static void validateLatestContainedNodeForBranchIsOlder(
			ICommitTreeNode latestContainedNodeForBranch,
			ParentedCommitDescriptor commit
	) throws RepositoryNeedsRollbackException {
		if (latestContainedNodeForBranch.getOriginalTimestamp() > commit.getTimestamp()) {
			throw new RepositoryNeedsRollbackException(
					"Rollback due to changed external upload commits",
					Map.of(commit.getBranchName(), commit.getTimestamp() - 1)
			);
		}
	}

	/**
	 * Returns null when the tree rejects the node with an assertion; the commit is then logged and
	 * not counted as added.
	 */
	protected @Nullable ICommitTreeNode addNode(
			IChangeRetrieverCommitTree commitTree,
			ParentedCommitDescriptor commit,
			List<CommitTreeRevision> parentRevisions
	) throws StorageException, RepositoryNeedsRollbackException {
		try {
			return commitTree.addNode(toCommitTreeRevision(commit.getCommit()), commit.getTimestamp(), parentRevisions);
		} catch (AssertionError e) {
			LOGGER.error(
					"Encountered inconsistency for external upload commit {}. External upload occurred on {}. " +
							"Default branch name is {}.",
					commit, DateTimeUtils.getUiFormattedDateString(commit.getTimestamp()), defaultBranchName, e
			);
			return null;
		}
	}

	protected static CommitTreeRevision toCommitTreeRevision(CommitDescriptor commit) {
		// A revision is identified by timestamp and branch only, so two uploads with the same
		// timestamp on one branch map to the same node.
		return new CommitTreeRevision(commit.getTimestamp(), commit.getBranchName());
	}


	protected abstract CommitTreeIndex getCommitTreeIndex();

	protected abstract Collection<ParentedCommitDescriptor> getExternalUploadCommits() throws StorageException;

	protected abstract EExternalUploadType getUploadType();

	/** Configures the periodic change trigger to run every x minutes. */
	public static TriggerBuilder configurePeriodicTrigger(Class<? extends ExternalUploadChangeRetrieverBase> triggerClass) {
		// Two warm-up iterations and output-isolated concurrency apply to every external upload
		// retriever.
		TriggerBuilder changeTrigger = new TriggerBuilder(triggerClass);
		changeTrigger.configureScheduling(config -> config.setPeriod(getPeriodicSchedulingInterval())
				.setWarmUpIterations(2)
				.setRunPostBuildCompleteness(true)
				.setConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
		// All retrievers except the pre-commit one run at low priority.
		if (!PreCommitRequestChangeRetriever.class.equals(triggerClass)) {
			changeTrigger.configureScheduling(config -> config.setPriority(SchedulingConfiguration.ETriggerPriority.LOW));
		}
		return changeTrigger;
	}

	private static Duration getPeriodicSchedulingInterval() {
		// Test mode shortens the period from ten minutes to one.
		if (EFeatureToggle.ENABLE_TEST_MODE.isEnabled()) {
			return Duration.ofMinutes(1);
		}
		return Duration.ofMinutes(10);
	}
}
