package com.melnevo.service.framework.cache.etag;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.index.IChangeTrackingIndex;

/**
 * Contributes the analysis state of the requested branch (from the {@code t} parameter, else the default branch):
 * the newest commit the project has processed on it, which changes whenever the analysis advances, and the
 * internal project id, which changes when the project is reanalyzed.
 */
public class AnalysisStateContributor extends IndexLastChangeContributorBase {

	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo)
			throws Exception {
		// The internal id comes first, so a reanalysis changes the fragment even if the latest
		// commit timestamp stays the same.
		return serviceInfo.getInternalId() + ":" + super.generateETagFragment(requestContext, serviceInfo);
	}

	@Override
	protected IChangeTrackingIndex openIndex(IMelnevoServiceInfo serviceInfo, ContainerRequestContext requestContext)
			throws Exception {
		String branchName = determineHistoryOption(serviceInfo, requestContext).getBranchName();
		CommitDescriptorIndex commitIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(CommitDescriptorIndex.class, null);
		// The index is opened once; the returned lambda looks up the latest commit on each call
		// and is empty when the branch has no commit.
		return () -> commitIndex.getLatestCommitForBranch(branchName).map(CommitDescriptor::getTimestamp);
	}
}
