package com.melnevo.service.framework.cache.etag;

import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.index.IChangeTrackingIndex;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Returns a String that changes when an index was changed.
 */
public abstract class IndexLastChangeContributorBase implements IETagContributor {

	/**
	 * The fragment is the index's last change timestamp, or -1 if the index reports none, so the
	 * ETag changes whenever the index is written.
	 */
	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo)
			throws Exception {
		IChangeTrackingIndex index = openIndex(serviceInfo, requestContext);
		return String.valueOf(index.getLastChangeTimestamp().orElse(-1L));
	}

	/** Open the required index. */
	protected abstract IChangeTrackingIndex openIndex(IMelnevoServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws Exception;

	/**
	 * Determine the {@link HistoryAccessOption} for the request. It first tries to parse the timestamp argument, if
	 * present. Otherwise it uses the HEAD commit of the default branch.
	 *
	 * @throws StorageException if neither a timestamp argument was provided correctly, nor reading the HEAD
	 *                          revision of a repository succeeded.
	 */
	protected static HistoryAccessOption determineHistoryOption(IMelnevoServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws StorageException {
		// The commit is passed as query parameter "t"; only the first value is used if it is
		// repeated.
		String timestamp = requestContext.getUriInfo().getQueryParameters().getFirst("t");
		if (timestamp != null) {
			// A malformed or unresolvable value throws StorageException rather than falling back
			// to the default branch head.
			return HistoryAccessOption.readCommit(parseCommit(serviceInfo, timestamp));
		} else {
			return readDefaultBranchHead(serviceInfo);
		}
	}

	/** Parse and resolve the commit string. */
	private static CommitDescriptor parseCommit(IMelnevoServiceInfo serviceInfo, String commitString)
			throws StorageException {
		// The storage system is supplied lazily, so it is only fetched if resolving the commit
		// needs it.
		return UnresolvedCommitDescriptorUtils
				.parseAndResolveCommit(commitString, () -> serviceInfo.getProjectStorageSystem());
	}

	/** Determine the HEAD commit on the default branch. */
	private static HistoryAccessOption readDefaultBranchHead(IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		String defaultBranchName = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(MetaIndex.class, null)
				.getDefaultBranchName();
		// Projects without a default branch name are read unbranched.
		if (defaultBranchName != null) {
			return HistoryAccessOption.readHead(defaultBranchName);
		} else {
			return HistoryAccessOption.readHeadUnbranched();
		}
	}
}
