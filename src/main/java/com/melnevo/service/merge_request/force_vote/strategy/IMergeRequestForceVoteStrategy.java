package com.melnevo.service.merge_request.force_vote.strategy;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.merge_request.MergeRequest;

import java.util.List;

import org.conqat.engine.persistence.store.StorageException;

/** Forces new votes on the merge requests of a voting connector. */
public interface IMergeRequestForceVoteStrategy {

	/** Forces votes on those of the merge requests that belong to the connector. */
	void forceVoteOnMergeRequests(List<MergeRequest> mergeRequests, ConnectorConfiguration connectorConfiguration)
			throws StorageException;
}
