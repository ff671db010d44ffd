package com.melnevo.service.merge_request.force_vote.strategy;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.merge_request.MergeRequest;

import java.util.List;

/** The strategy of connectors that do not vote on merge requests: does nothing. */
public class NoOpMergeRequestVoteStrategy implements IMergeRequestForceVoteStrategy {

	/**
	 * Returns without reading its arguments, so the request succeeds without scheduling anything.
	 */
	@Override
	public void forceVoteOnMergeRequests(List<MergeRequest> mergeRequests,
			ConnectorConfiguration connectorConfiguration) {
		// nothing to vote on
	}
}
