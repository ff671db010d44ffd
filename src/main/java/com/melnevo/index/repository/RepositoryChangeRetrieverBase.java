package com.melnevo.index.repository;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.IPreAnnouncingAnalysisStep;
import com.melnevo.core.committree.CommitSchedulingResult;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.committree.AdjustAllCommits;
import com.melnevo.index.repository.committree.AdjustAllCommitsToOriginalTimestamp;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;
import com.melnevo.index.repository.status.DefaultProjectConnectorStatusUpdater;
import com.melnevo.index.repository.status.IProjectConnectorStatusUpdater;
import com.melnevo.index.repository.status.ProjectConnectorStatusIndex;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.cancel.RescheduleRequestedException;
import org.conqat.engine.core.logging.LoggingUtils;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.PairList;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;

/**
 * Base for change retriever analysis steps for repositories (e.g., VCS).
 * Implementers of this have to:
 * <ul>
 * <li>Declare method {@link #getConnectionIdentifier()}</li>
 * <li>Implement method {@link #createRepositoryConnection()}</li>
 * <li>Declare their {@link ChangePersisterAnalysisStep} via {@link StepParameter}</li>
 * </ul>
 */
public abstract class RepositoryChangeRetrieverBase extends ChangeRetrieverAnalysisStep implements
		IPreAnnouncingAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TimestampAdjustmentIndex timestampAdjustmentIndex;

	/** Index of all known repository revisions and the branches in which they are contained. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryRevisionIndex revisionIndex;

	/** Meta data of the project, e.g. its default branch. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	/** Index that stores persistence metadata for each project-specific connector. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ProjectConnectorStatusIndex connectorStatusIndex;

	/** Allows transforming VCS branches names when saving them to the {@link CommitTreeIndex}. */
	private BranchRenamingCommitTreeFacade branchRenamingFacade;

	/** The ChangePersister to trigger afterwards. */
	@StepParameter("change-persister-class")
	private Class<? extends ChangePersisterAnalysisStep> changePersisterClass;

	private IRepositoryConnection repositoryConnection;

	private IProjectConnectorStatusUpdater projectConnectorStatusUpdater;

	/**
	 * Creates a repository connection to be used by this step.
	 * <p>
	 * The connection will be closed after scheduling is done.
	 */
	protected abstract IRepositoryConnection createRepositoryConnection() throws RepositoryException, StorageException;

	/**
	 * @return If connection ID was set to an existing connector, then the connector ID. If connection ID was set to a
	 * repository denoting identifier, then the repository identifier. E.g., an URL.
	 */
	protected abstract String getConnectionIdentifier();

	@Override
	protected Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> executeChangeRetriever()
			throws Exception {
		projectConnectorStatusUpdater = getProjectConnectorStatusUpdater();
		// Unlike the persister, a failed connection here leads to waiting for the next periodic
		// run with no actions, rather than rethrowing.
		ConnectionCreationResult connectionCreationResult = createConnectionWithErrorHandling();
		return switch (connectionCreationResult) {
			// A failed creation returns its actions directly; no connection exists, so the finally
			// block that closes it is never reached.
			case ConnectionCreationResult.Failed(var rollbackActions) -> rollbackActions;
			case ConnectionCreationResult.Created(var connection) -> {
				repositoryConnection = connection;
				try {
					projectConnectorStatusUpdater.storeConnectorInitStatus();
					branchRenamingFacade =
							new BranchRenamingCommitTreeFacade(repositoryConnection.getBranchTransformations(),
									commitTreeIndex);
					var postTriggerActions = expandCommitTreeWithErrorHandling();
					projectConnectorStatusUpdater.setConnectorStatusFromLogs();
					yield postTriggerActions;
				} finally {
					closeRepositoryConnection();
				}
			}
		};
	}

	/**
	 * Only rollback needs and reschedule requests change the flow. Other repository errors and
	 * unexpected throwables are recorded as errors and give no actions, so nothing is scheduled
	 * until the next run.
	 */
	private Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> expandCommitTreeWithErrorHandling()
			throws StorageException, RepositoryNeedsRescheduleException, RescheduleRequestedException {
		try {
			return expandCommitTree();
		} catch (RepositoryNeedsRollbackException e) {
			projectConnectorStatusUpdater.storeConnectorWarningStatus(e.getMessage());
			// Unlike the persister, there is no scheduling commit to reset here; the rollback
			// request is built from the facade alone.
			return ChangeRetrieverUtils.createRollbackRequestForExceptions(branchRenamingFacade, e);
		} catch (RepositoryNeedsRescheduleException | RescheduleRequestedException e) {
			projectConnectorStatusUpdater.storeConnectorWarningStatus(e.getMessage());
			throw e;
		} catch (RepositoryException e) {
			LOGGER.atError().withMarker(LoggingUtils.ERROR_CONNECTOR_STATUS).withThrowable(e).log(e.getMessage());
			projectConnectorStatusUpdater.storeConnectorErrorStatus(e);
			return Collections.emptyList();
		} catch (Throwable t) {
			LOGGER.atFatal()
					.log("Had a fatal exception that might hint at a systematic bug. This job will be rescheduled, but might fail again!");
			LOGGER.atError().withThrowable(t).log(t.getMessage());
			projectConnectorStatusUpdater.storeConnectorErrorStatus(t);
			return Collections.emptyList();
		}
	}

	@VisibleForTesting
	protected Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> expandCommitTree()
			throws RepositoryException, StorageException, RescheduleRequestedException {
		// Taken before expansion so the monitoring hook can tell revisions that were already known
		// from new ones. Only revisions of this connector are kept.
		List<String> knownConnectorRevisionsBeforeExpansion =
				revisionIndex.getAllKnownRepositoryRevisions()
						.filter((commitDescriptor, revisionAndRepository) -> revisionAndRepository.repositoryIdentifier().equals(getConnectionIdentifier()))
						.mapSecond(RepositoryRevisionIndex.RevisionAndRepository::revision).getSecondList();

		CommitTreeExpansionResult expansionResult = repositoryConnection.expandCommitTree(branchRenamingFacade);

		// Timestamps are adjusted on all raw nodes before revision index entries are built,
		// because only nodes with an adjusted timestamp get an entry.
		getCommitTreeNodeAdjuster().adjustTimestamps(branchRenamingFacade.getAllRawNodes());

		updateRepositoryRevisionIndex(expansionResult.addedNodes);

		recordChangeRetrieverRunForWebhookHealthMonitoring(new HashSet<>(knownConnectorRevisionsBeforeExpansion),
				expansionResult);

		// Schedules before persist, so the stored tree includes the node state changes made during
		// scheduling.
		Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> postTriggerActions = scheduleNextCommits();
		branchRenamingFacade.persist();
		return postTriggerActions;
	}

	/** Creates a repository connection with auto-logging of error, which is allowed to throw */
	private ConnectionCreationResult createConnectionWithErrorHandling() throws StorageException, RepositoryNeedsRescheduleException {
		try {
			return new ConnectionCreationResult.Created(createRepositoryConnection());
		} catch (RepositoryNeedsRescheduleException e) {
			throw e;
		} catch (RepositoryException e) {
			LOGGER.atError().withMarker(LoggingUtils.ERROR_CONNECTOR_STATUS).withThrowable(e)
					.log("Could not create repository connection: {}", e.getMessage());

			LOGGER.atError().log("Repository connection not available (probably a problem during initialization). Waiting for the next periodic run.");

			projectConnectorStatusUpdater.storeConnectorErrorStatus(e);

			// The failure is already recorded in the connector status, so an empty action list
			// ends the run without rollback.
			return new ConnectionCreationResult.Failed(Collections.emptyList());
		}
	}

	private void closeRepositoryConnection() {
		try {
			repositoryConnection.close();
		} catch (RepositoryException e) {
			LOGGER.atError().withThrowable(e).log("Error while closing repository connection: {}", e.getMessage());
		}
	}

	private @NonNull Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> scheduleNextCommits()
			throws StorageException, RepositoryException {
		CommitSchedulingResult commitSchedulingResult =
				branchRenamingFacade.extractAndUpdateSchedulableCommits(ChangeRetrieverUtils.buildSkipOracle(projectMetaIndex,
						this::getLatestRevisionForDefaultBranch));

		return commitSchedulingResult
				.changeRetrieverActions(changePersisterClass, getConnectionIdentifier());
	}

	/**
	 * Hook for recording the change retriever run for webhook health monitoring. Does nothing by default.
	 *
	 * @param previouslyKnownConnectorRevisions Revisions that were already known prior to the commit tree expansion.
	 * @param expansionResult The result of the commit tree expansion.
	 */
	protected void recordChangeRetrieverRunForWebhookHealthMonitoring(Set<String> previouslyKnownConnectorRevisions,
			CommitTreeExpansionResult expansionResult) throws StorageException {
		// may be overridden by subclasses
	}

	/** Updates {@link RepositoryRevisionIndex} with all newly added revisions and the currently active revisions. */
	protected void updateRepositoryRevisionIndex(Set<ICommitTreeNode> addedNodes) throws RepositoryException {
		PairList<RepositoryRevisionIndex.RevisionAndRepository, CommitDescriptor> pairList =
				addedNodes.stream().filter(node -> node.getAdjustedTimestamp().isPresent())
						.map(this::createIndexEntryFromNode).collect(PairList.toPairList());
		try {
			revisionIndex.setKnownRepositoryCommits(pairList);
			// The active set is rebuilt from every node in the tree, not only the added ones, and
			// replaces the set for this connector.
			HashSet<String> activeRevisions = branchRenamingFacade.getAllNodes()
					.stream()
					.map(node -> node.getRevision().getRevision())
					.collect(Collectors.toCollection(HashSet::new));
			revisionIndex.setActiveRevisions(getConnectionIdentifier(), activeRevisions);
		} catch (StorageException e) {
			// Wrapped so a storage failure is handled by the RepositoryException branch and
			// recorded as a connector error.
			throw new RepositoryException(e);
		}
	}

	private Pair<RepositoryRevisionIndex.RevisionAndRepository, CommitDescriptor> createIndexEntryFromNode(ICommitTreeNode node) {
		return new Pair<>(
				new RepositoryRevisionIndex.RevisionAndRepository(node.getRevision().getRevision(),
						repositoryConnection.getConnectionIdentifier()),
				node.getCommitDescriptorWithAdjustedTimestamp());
	}

	private ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() {
		// Code repositories adjust all commit timestamps; other repositories keep the original
		// timestamps.
		if (repositoryConnection.isCodeRepository()) {
			return new AdjustAllCommits(timestampAdjustmentIndex);
		} else {
			return new AdjustAllCommitsToOriginalTimestamp(timestampAdjustmentIndex);
		}
	}

	/** The revision that is the head of the default branch. */
	protected String getLatestRevisionForDefaultBranch() throws StorageException, RepositoryException {
		Optional<String> defaultBranchName = projectMetaIndex.getDefaultBranchNameIfExists();
		// A null result means the project has no default branch, or the branch has no known
		// revision.
		return defaultBranchName.map(branchRenamingFacade::unrenameBranch)
				.flatMap(branchRenamingFacade::getLatestContainedRevisionForBranch).orElse(null);
	}

	@TestOnly
	protected BranchRenamingCommitTreeFacade getBranchRenamingFacade() {
		return branchRenamingFacade;
	}

	@TestOnly
	protected IRepositoryConnection getRepositoryConnection() {
		return repositoryConnection;
	}

	/** May be overridden to provide a custom project connector status updater. */
	protected @NonNull IProjectConnectorStatusUpdater getProjectConnectorStatusUpdater() {
		return new DefaultProjectConnectorStatusUpdater(connectorStatusIndex, getConnectionIdentifier());
	}

	/**
	 * Helper sealed interface for handling different results of repository connection creation.
	 */
	@NullMarked
	private sealed interface ConnectionCreationResult {
		record Created(IRepositoryConnection connection) implements ConnectionCreationResult {
		}
		record Failed(Collection<IPostTriggerAction.RequestRollback> rollbackActions) implements ConnectionCreationResult {
		}
	}
}
