package com.melnevo.service.framework.cache.etag;

import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.conqat.engine.persistence.index.IChangeTrackingIndex;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Base-class for {@link IETagContributor}s that compute a value based on the last time an index was changed.
 */
public abstract class IndexLastChangeContributorBase implements IETagContributor {

    /**
     * {@inheritDoc}
     */
    @Override
    public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo)
            throws Exception {
        IChangeTrackingIndex index = openIndex(serviceInfo, requestContext);
        // A missing timestamp yields "-1", which keeps the fragment stable for an index that has
        // never changed, so it still takes part in ETag comparison.
        return String
                .valueOf(index.getLastChangeTimestamp().orElse(-1L));
    }

    /**
     * Opens the index. The {@link ContainerRequestContext} is provided to allow accessing parameters that define the
     * {@link HistoryAccessOption}
     */
    protected abstract IChangeTrackingIndex openIndex(IMelnevoServiceInfo serviceInfo,
                                                      ContainerRequestContext requestContext) throws Exception;

    /**
     * Determines the {@link HistoryAccessOption} to use based on the given request context. The "t" query parameter
     * is supported to determine a branch/commit to query, if not set we fall back to the default branch's head.
     */
    protected static HistoryAccessOption determineHistoryOption(IMelnevoServiceInfo serviceInfo,
                                                                ContainerRequestContext requestContext) throws StorageException {
        // Only the first "t" value counts; any later values are ignored.
        String timestamp = requestContext.getUriInfo().getQueryParameters().getFirst("t");
        if (timestamp != null) {
            // The commit is parsed and then resolved against the project storage, so the result is
            // a concrete commit rather than the raw parameter text.
            return HistoryAccessOption.readCommit(UnresolvedCommitDescriptorUtils.resolve(
                    UnresolvedCommitDescriptorUtils.parseCommit(timestamp), serviceInfo::getProjectStorageSystem));
        } else {
            // Without "t", the index is read at the head of the project's current default branch,
            // so the fragment changes whenever that branch's head index changes.
            return readDefaultBranchHead(serviceInfo);
        }
    }

    private static HistoryAccessOption readDefaultBranchHead(IMelnevoServiceInfo serviceInfo)
            throws StorageException {
        // The cast follows from requesting MetaIndex.class. The null second argument is passed
        // through as shown.
        MetaIndex metaIndex = (MetaIndex) serviceInfo.getProjectStorageSystem().openProjectIndex(MetaIndex.class, null);
        String defaultBranchName = metaIndex.getDefaultBranchName();
        return HistoryAccessOption.readHead(defaultBranchName);
    }
}
