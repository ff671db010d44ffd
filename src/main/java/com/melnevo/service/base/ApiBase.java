package com.melnevo.service.base;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.core.runtime.impl.progress.RevisionAnalysisProgress;
import com.melnevo.core.user.User;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.IProjectId;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.branched.IBranchingLayer;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Base class of the REST services. Jersey creates one instance per request and injects the request's
 * {@link IMelnevoServiceInfo}; the members give access to the storage of the requested project (the {@code project}
 * path parameter), the global storage and the calling user. For services without a project, the project members
 * must not be used.
 */
public abstract class ApiBase {

	/** The service info of the current request. */
	@Context
	protected IMelnevoServiceInfo serviceInfo;

	/** Returns the storage layer of the server. */
	protected IndexLayer getIndexLayer() {
		return serviceInfo.getIndexLayer();
	}

	/** Returns the storage system of the requested project. */
	protected CommitResolvingStorageSystem getProjectStorageSystem() {
		return serviceInfo.getProjectStorageSystem();
	}

	/** Returns the storage system of the given project. */
	protected CommitResolvingStorageSystem getProjectStorageSystem(IProjectId projectId) throws StorageException {
		return serviceInfo.getProjectStorageSystem(projectId);
	}

	/** Returns the storage system of the given project. */
	protected CommitResolvingStorageSystem getProjectStorageSystem(ProjectInfo projectInfo) throws StorageException {
		return serviceInfo.getProjectStorageSystem(projectInfo);
	}

	/** Returns the global storage system. */
	protected GlobalStorageSystem getGlobalStorageSystem() {
		return serviceInfo.getGlobalStorageSystem();
	}

	/** Returns the permissions of the calling user. */
	protected ServicePermissions getPermissions() {
		return serviceInfo.getPermissions();
	}

	/** Returns the calling user. */
	protected User getUser() {
		return serviceInfo.getUser();
	}

	/** Returns the internal id of the requested project. */
	protected InternalProjectId getInternalProjectId() {
		return serviceInfo.getInternalId();
	}

	/** Opens the index of the class in the requested project ({@code null} option: non-historised). */
	protected <T> T openProjectIndex(Class<T> indexClass, HistoryAccessOption option) throws StorageException {
		return getProjectStorageSystem().openProjectIndex(indexClass, option);
	}

	/** Opens the index of the class over the named store of the requested project. */
	protected <T> T openProjectIndex(Class<T> indexClass, String storeName, HistoryAccessOption option)
			throws StorageException {
		return getProjectStorageSystem().openProjectIndex(indexClass, storeName, option);
	}

	/** Opens the global index of the class. */
	protected <T> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		return getGlobalStorageSystem().openGlobalIndex(indexClass);
	}

	/**
	 * Opens the raw non-historised store of the requested project that holds the index of the class under the name.
	 * The store is recorded in the project's schema as one of that index, as when the index itself is opened.
	 */
	protected IStore openStoreInProject(String storeName, Class<?> indexClass) throws StorageException {
		// The null option opens the non-historised store; registering first records the store in
		// the schema before it is used raw.
		return registerStore(storeName, indexClass).openStore(storeName, null);
	}

	/**
	 * Opens the commits (per branch) of the historised store of the requested project that holds the index of the
	 * class under the name. The store is recorded in the project's schema as one of that index.
	 */
	protected IBranchingLayer openBranchingLayerInProject(String storeName, Class<?> indexClass)
			throws StorageException {
		return registerStore(storeName, indexClass).openBranchingLayer(storeName);
	}

	/** Records the named store as one of the index class in the project's schema. */
	private CommitResolvingStorageSystem registerStore(String storeName, Class<?> indexClass)
			throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = getProjectStorageSystem();
		// Only a store not yet known is registered, by opening the index over it once; the opened
		// index itself is not kept.
		if (!projectStorageSystem.hasIndex(storeName)) {
			projectStorageSystem.openProjectIndex(indexClass, storeName, null);
		}
		return projectStorageSystem;
	}

	/** Opens the index of the commits of the requested project. */
	protected CommitDescriptorIndex openCommitDescriptorIndex() throws StorageException {
		// The null option reads the non-historised commit index.
		return openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/** Returns the name of the default branch of the requested project. */
	protected String getDefaultBranchName() throws StorageException {
		return openProjectIndex(MetaIndex.class, null).getDefaultBranchName();
	}

	/**
	 * Resolves the commit in the requested project: no branch means the default branch, a head commit the newest
	 * commit of the branch; {@code null} is the head of the default branch.
	 */
	protected CommitDescriptor resolve(UnresolvedCommitDescriptor commit) throws StorageException {
		return UnresolvedCommitDescriptorUtils.resolve(commit, this::getProjectStorageSystem);
	}

	/**
	 * Returns the access to the state of the requested project at the resolved commit, read at the newest stored
	 * commit of its branch at or before it (so a timestamp between two commits reads the earlier one). A branch
	 * without stored commits is read at the resolved commit itself.
	 */
	protected HistoryAccessOption determineHistoryOption(UnresolvedCommitDescriptor commit) throws StorageException {
		CommitDescriptor resolvedCommit = resolve(commit);
		// If stored commits are at 100 and 200, a request for 150 reads 100; with none at or
		// before the request, the resolved commit itself is read.
		CommitDescriptor storedCommit = openCommitDescriptorIndex()
				.getFirstActualCommitBeforeOrAt(resolvedCommit, Long.MIN_VALUE).orElse(resolvedCommit);
		return HistoryAccessOption.readCommit(storedCommit);
	}

	/**
	 * Returns the access to the state of the requested project at exactly the resolved commit, whether or not a
	 * commit is stored at that timestamp.
	 */
	protected HistoryAccessOption determineHistoryOptionExact(UnresolvedCommitDescriptor commit)
			throws StorageException {
		// No lookup in the commit index here, so the timestamp may name a state without a stored
		// commit.
		return HistoryAccessOption.readCommit(resolve(commit));
	}

	/**
	 * If {@code ensureProcessed}, fails with 412 unless the resolved commit is processed: its branch has a stored
	 * commit at or after it, and no analysis job at or before it on the branch is queued or running.
	 */
	protected void ensureCommitIsProcessed(boolean ensureProcessed, UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Returning early opens neither the commit index nor the progress index.
		if (!ensureProcessed) {
			return;
		}
		CommitDescriptor resolved = resolve(commit);
		// The branch counts as stored up to its latest commit: latest at 200 passes a request for
		// 150 or 200, but not one for 250.
		boolean stored = openCommitDescriptorIndex().getLatestCommitForBranch(resolved.getBranchName())
				.filter(latest -> latest.getTimestamp() >= resolved.getTimestamp()).isPresent();
		// A queued or running job at or before the commit on its branch may still change its
		// state: a job at 120 blocks a request for 150, a job at 180 does not.
		boolean inProgress = openProjectIndex(ProjectAnalysisProgressIndex.class, null).getProgress().stream()
				.map(RevisionAnalysisProgress::commit).anyMatch(progress -> progress.isOnSameBranchAs(resolved)
						&& progress.getTimestamp() <= resolved.getTimestamp());
		// Both conditions must hold; otherwise the answer is 412 with the resolved commit in the
		// message.
		if (!stored || inProgress) {
			throw new ClientErrorException("The commit " + resolved + " has not been processed yet.",
					Response.Status.PRECONDITION_FAILED);
		}
	}
}
