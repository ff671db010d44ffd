package com.melnevo.index.repository.git;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.debug.DebugDumperRegistry;
import com.melnevo.core.debug.EDebugDumpEvent;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.index.repository.git.debug_dump.dump.GitRepositoryDebugDumper;
import com.melnevo.index.repository.git.labeling.PathBuildingBranchLabeler;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.cancel.RescheduleRequestedException;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Finds the new commits of the branches of a Git repository and hands them to analysis. After each expansion of the
 * commit tree it labels the commits with their branches and, if requested, writes a debug dump.
 */
public class GitChangeRetriever extends RepositoryChangeRetrieverBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The repository. */
	@StepParameterObject
	private GitRepositoryConnector connector;

	/** The branch labels of the commits and the debug dump request. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private GitRepositoryInfoIndex gitInfoIndex;

	/** The source branches of the connector's cross-repository merge requests. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_ONLY)
	private CrossRepositoryMergeRequestSourceBranchesIndex crossRepositorySourceBranchesIndex;

	/** The connection of this run. */
	private GitRepositoryConnection connection;

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Kept for expandCommitTree and the debug dump, which use this run's connection. It must
		// therefore be created before they run.
		connection = connector.createConnection();
		return connection;
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getConnectorIdentifier();
	}

	@Override
	protected Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> expandCommitTree()
			throws RepositoryException, StorageException, RescheduleRequestedException {
		// The tree is expanded first; labelling then reads the repository's graph as it is now.
		Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> actions = super.expandCommitTree();
		// The graph is built while the source branch index is locked, so the source branch heads
		// cannot change during the read.
		GitRepositoryConnection.RawCommitGraph graph = crossRepositorySourceBranchesIndex
				.computeWithLock(sourceBranches -> connection.buildCommitGraph(List.of(), sourceBranches));
		// Starts from the labels stored by the previous run. The result replaces them entirely.
		Map<String, String> labels = new PathBuildingBranchLabeler(gitInfoIndex.getBranchNamesByCommitName(),
				Map.of(), graph.nodesByName(), graph.branchHeadRefs(), connection.getBranchPrioritizer(),
				connection::isBranchNameIncludedOrDefaultBranch).labelCommits();
		gitInfoIndex.setBranchNamesByCommitName(labels);
		// The request is cleared only if writeDebugDump returns normally, which includes a
		// disabled dumper or a failed write. A repository or storage failure leaves the request
		// set for the next run.
		if (gitInfoIndex.isDebugDumpRequested()) {
			writeDebugDump(labels);
			gitInfoIndex.setDebugDumpRequested(false);
		}
		return actions;
	}

	/** Writes the requested debug dump, if the debug dumper is enabled for the project. */
	private void writeDebugDump(Map<String, String> labels) throws RepositoryException, StorageException {
		ProjectInfo project = getIndexLayer().openProjectIndex().resolveProject(getProjectId());
		// With the dumper disabled nothing is written, but the caller still clears the request.
		if (!DebugDumperRegistry.isEnabled(EDebugDumpEvent.GIT_TRIGGERED_ROLLBACK, project)) {
			return;
		}
		try {
			LOGGER.info("Wrote the Git debug dump {}", GitRepositoryDebugDumper.writeDump(
					DebugDumperRegistry.getDumpDirectory(EDebugDumpEvent.GIT_TRIGGERED_ROLLBACK, project),
					getConnectionIdentifier(), connection.getMainRepository(), labels));
		} catch (IOException e) {
			// A failed write is only logged, so the expansion itself still succeeds.
			LOGGER.error("Cannot write the Git debug dump of connector {}: {}", getConnectionIdentifier(),
					e.getMessage(), e);
		}
	}
}
