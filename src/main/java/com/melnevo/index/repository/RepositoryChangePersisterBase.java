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
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.status.DefaultProjectConnectorStatusUpdater;
import com.melnevo.index.repository.status.IProjectConnectorStatusUpdater;
import com.melnevo.index.repository.status.ProjectConnectorStatusIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.cancel.RescheduleRequestedException;
import org.conqat.engine.core.logging.LoggingUtils;
import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.NonNull;

/**
 * Change persister analysis step for repositories (e.g. VCS). It does not persist any changes to the repository itself,
 * but only stores the results in the {@link RepositoryChangeIndex} and {@link RepositoryRevisionIndex}.
 */
public abstract class RepositoryChangePersisterBase extends ChangePersisterAnalysisStep implements
		IPreAnnouncingAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Parameter name for the keep-empty-commits flag. */
	public static final String KEEP_EMPTY_COMMITS_PARAMETER = "keep-empty-commits";

	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private RepositoryChangeIndex localChangeIndex;

	/** All known commit descriptions. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected CommitDescriptorIndex commitDescriptorIndex;

	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FirstCodeCommitIndex firstCodeCommitIndex;

	/** Index of all known repository revisions and the branches in which they are contained. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryRevisionIndex revisionIndex;

	/** Meta data of the project, e.g. its default branch. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	/** Index that stores persistence metadata for each project-specific connector. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ProjectConnectorStatusIndex connectorStatusIndex;

	@StepParameter(value = KEEP_EMPTY_COMMITS_PARAMETER, optional = true)
	private boolean keepEmptyCommits = false;

	/** The ChangeRetriever to be triggered if the commit tree is exhausted. */
	@StepParameter("change-persister-class")
	private Class<? extends ChangeRetrieverAnalysisStep> changeRetrieverClass;

	/** Allows transforming branches names when saving the scheduled commits to the commitTreeIndex. */
	private BranchRenamingCommitTreeFacade branchRenamingFacade;

	private IRepositoryConnection repositoryConnection;

	private IProjectConnectorStatusUpdater projectConnectorStatusUpdater;

	@SuppressWarnings("unused")
	@Override
	public final boolean shouldRescheduleOnError() {
		return true;
	}

	/**
	 * Creates a repository connection to be used by this step.
	 * <p>
	 * The connection will be closed after persistChanges was called.
	 */
	protected abstract IRepositoryConnection createRepositoryConnection() throws RepositoryException, StorageException;

	/**
	 * @return If connection ID was set to an existing connector, then the connector ID. If connection ID was set to a
	 * repository denoting identifier, then the repository identifier. E.g., an URL.
	 */
	protected abstract String getConnectionIdentifier();

	@Override
	@SuppressWarnings("unused")
	public @NonNull Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> executeChangePersister()
			throws Exception {
		// The persister only runs for one scheduled commit; every later step looks that commit up,
		// so a missing one is an error in the caller rather than a state to handle here.
		CCSMAssert.isNotNull(getSchedulingCommit(), "Scheduling commit must not be null");
		LOGGER.atDebug().log("Scheduled with input commit {}", getSchedulingCommit());
		// The updater must exist before the connection is created, because a failed connection
		// reports its error status through it.
		projectConnectorStatusUpdater = getProjectConnectorStatusUpdater();
		// Opened outside the try, so a failed creation never reaches the finally block and close
		// is never called on a connection that does not exist.
		repositoryConnection = createConnectionWithErrorLogging();
		try {
			projectConnectorStatusUpdater.storeConnectorInitStatus();
			// The facade needs the branch transformations from the live connection, so it can only
			// be built after the connection has been opened.
			branchRenamingFacade =
					new BranchRenamingCommitTreeFacade(repositoryConnection.getBranchTransformations(),
							commitTreeIndex);
			var postTriggerActions = persistChangesWithErrorHandling();
			// Derives the final connector status from what was logged during persisting, so it
			// must stay after the persisting call.
			projectConnectorStatusUpdater.setConnectorStatusFromLogs();
			return postTriggerActions;
		} finally {
			// Runs on success and on every exception, including the rethrown ones from persisting.
			closeRepositoryConnection();
		}
	}

	/** Creates a repository connection with auto-logging of error, which is allowed to throw */
	private IRepositoryConnection createConnectionWithErrorLogging() throws StorageException, RepositoryException {
		try {
			return createRepositoryConnection();
		} catch (RepositoryNeedsRescheduleException e) {
			throw e;
		} catch (RepositoryException e) {
			LOGGER.atError().withMarker(LoggingUtils.ERROR_CONNECTOR_STATUS).withThrowable(e)
					.log("Could not create repository connection: {}", e.getMessage());

			LOGGER.atError().log(
					"Repository connection not available (probably a problem during initialization). Resetting commit tree commit {}.",
					getSchedulingCommit());

			projectConnectorStatusUpdater.storeConnectorErrorStatus(e);
			throw e;
		}
	}

	private void closeRepositoryConnection() {
		try {
			repositoryConnection.close();
		} catch (RepositoryException e) {
			LOGGER.atError().withThrowable(e).log("Error while closing repository connection: {}", e.getMessage());
		}
	}

	/**
	 * Rollback needs are turned into rollback actions and only leave a warning; reschedule
	 * requests leave a warning and are rethrown; any other failure is recorded as an error and
	 * rethrown, so the job is rescheduled.
	 */
	private Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> persistChangesWithErrorHandling()
			throws StorageException, RepositoryException, RescheduleRequestedException {
		try {
			return persistChanges();
		} catch (RepositoryNeedsRollbackException e) {
			projectConnectorStatusUpdater.storeConnectorWarningStatus(e.getMessage());
			// Resets the scheduling commit in the commit tree and asks the framework for a
			// rollback instead of failing the step.
			return ChangeRetrieverUtils.resetCommitTreeAndCreateRollbackRequest(getSchedulingCommit(),
					commitTreeIndex,
					branchRenamingFacade, e);
		} catch (RepositoryNeedsRescheduleException | RescheduleRequestedException e) {
			projectConnectorStatusUpdater.storeConnectorWarningStatus(e.getMessage());
			throw e;
		} catch (RepositoryException e) {
			LOGGER.atError().withMarker(LoggingUtils.ERROR_CONNECTOR_STATUS).withThrowable(e).log(e.getMessage());
			projectConnectorStatusUpdater.storeConnectorErrorStatus(e);
			throw e;
		} catch (Throwable t) {
			LOGGER.atFatal()
					.log("Had a fatal exception that might hint at a systematic bug. This job will be rescheduled, but might fail again!");
			LOGGER.atError().withThrowable(t).log(t.getMessage());
			projectConnectorStatusUpdater.storeConnectorErrorStatus(t);
			throw t;
		}
	}

	/** Calculates the changes of the scheduled commit and persists them. */
	private Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> persistChanges()
			throws RepositoryException, StorageException, RescheduleRequestedException {
		CommitTreeNode commitTreeNode =
				branchRenamingFacade.findScheduledNodeByAdjustedCommitDescriptor(getSchedulingCommit());
		// No scheduled node matches the commit after branch renaming, so the tree and the schedule
		// disagree; the tree is reset and a rollback is requested instead of persisting.
		if (commitTreeNode == null) {
			return ChangeRetrieverUtils.resetCommitTreeAndCreateRollbackRequest(getSchedulingCommit(), commitTreeIndex,
					branchRenamingFacade);
		}

		RepositoryChangeSetCalculator.Result processingResult =
				RepositoryChangeSetCalculator.calculateChangeSet(commitDescriptorIndex,
						RepositoryChangeSetCalculator.EEmptyCommitsStrategy.of(keepEmptyCommits), branchRenamingFacade,
						repositoryConnection, getSchedulingCommit(), commitTreeNode);
		// The node is marked before schedulable commits are extracted, so that extraction already
		// sees this commit as done.
		setCommitTreeNodeState(commitTreeNode, processingResult.wasEmpty());

		CommitSchedulingResult commitSchedulingResult =
				branchRenamingFacade.extractAndUpdateSchedulableCommits(ChangeRetrieverUtils.buildSkipOracle(projectMetaIndex,
						this::getLatestRevisionForDefaultBranch));

		// Indexes are written only after scheduling has updated the facade, so persist also stores
		// the new schedule.
		boolean needsRescheduleExternalDataTriggers = writeToIndexes(processingResult);

		return calculatePostTriggerActions(commitSchedulingResult, needsRescheduleExternalDataTriggers);
	}

	/** Updates the state of the commit tree node once it has been processed in {@link #persistChanges()}. */
	private static void setCommitTreeNodeState(CommitTreeNode commitTreeNode, boolean wasEmpty) {
		if (wasEmpty) {
			commitTreeNode.setEmpty();
		} else {
			commitTreeNode.setProcessed();
		}
	}

	/**
	 * Persists scheduled commits, processed revisions, and the found changes to the indexes.
	 *
	 * @return true if new commits were analyzed, and thus external data triggers need to be rescheduled.
	 */
	private boolean writeToIndexes(RepositoryChangeSetCalculator.Result processingResult) throws StorageException {
		branchRenamingFacade.persist();
		revisionIndex.setProcessedCommits(processingResult.seenRevisions());
		localChangeIndex.addChangedFiles(processingResult.changeEntriesToAdd());
		// Only a non-empty commit can be a code commit; its insert result decides whether external
		// data triggers are rescheduled.
		if (!processingResult.wasEmpty()) {
			return firstCodeCommitIndex.insertCodeCommit(getSchedulingCommit());
		}
		return false;
	}

	/**
	 * Calculates the change persister post-trigger actions for this change persister based on the scheduling result and
	 * whether external data trigger must be rescheduled.
	 */
	private List<IPostTriggerAction.IChangePersisterPostTriggerAction> calculatePostTriggerActions(
			CommitSchedulingResult commitSchedulingResult, boolean needsRescheduleExternalDataTriggers) {
		List<IPostTriggerAction.IChangePersisterPostTriggerAction> actions = new ArrayList<>();
		List<IPostTriggerAction.IChangePersisterPostTriggerAction> schedulingResultTriggerActions =
				commitSchedulingResult.changePersisterPostTriggerActions(getClass(), getConnectionIdentifier());
		if (needsRescheduleExternalDataTriggers) {
			actions.add(new IPostTriggerAction.ScheduleExternalDataTriggers());
		}

		// Once the tree is exhausted, the change retriever replaces the scheduling result's
		// actions, so the two sets of actions are never returned together.
		if (branchRenamingFacade.isExhausted() && shouldScheduleChangeRetrieverOnExhaustedCommitTree()) {
			actions.add(new IPostTriggerAction.ScheduleChangeRetriever(changeRetrieverClass, getConnectionIdentifier()));
		} else {
			actions.addAll(schedulingResultTriggerActions);
		}

		return actions;
	}

	/** Returns whether the change retriever should be scheduled once the commit tree is exhausted. */
	protected boolean shouldScheduleChangeRetrieverOnExhaustedCommitTree() {
		return true;
	}

	/** The revision that is the head of the default branch. */
	protected String getLatestRevisionForDefaultBranch() throws StorageException, RepositoryException {
		Optional<String> defaultBranchName = projectMetaIndex.getDefaultBranchNameIfExists();
		// The default branch name is stored in renamed form and has to be mapped back before the
		// facade can look it up. A missing branch or revision gives null.
		return defaultBranchName.map(branchRenamingFacade::unrenameBranch)
				.flatMap(branchRenamingFacade::getLatestContainedRevisionForBranch).orElse(null);
	}

	/** May be overridden to provide a custom project connector status updater. */
	protected @NonNull IProjectConnectorStatusUpdater getProjectConnectorStatusUpdater() {
		// Both base classes build the updater from the same status index and connection
		// identifier, so the retriever and the persister of one connector share one status.
		return new DefaultProjectConnectorStatusUpdater(connectorStatusIndex, getConnectionIdentifier());
	}
}
