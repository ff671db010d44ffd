package com.melnevo.service.merge_request.force_vote.strategy;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;

import jakarta.ws.rs.BadRequestException;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.InternalProjectId;

/**
 * The strategy of Gerrit connectors, whose votes belong to the analysis of a change's revision. This server has no
 * Gerrit connector, so a re-vote is refused.
 */
public class GerritMergeRequestVoteStrategy implements IMergeRequestForceVoteStrategy {

	/** Constructor. */
	public GerritMergeRequestVoteStrategy(InternalProjectId projectId, CommitDescriptorIndex commitDescriptorIndex,
			RepositoryLogIndex repositoryLogIndex, RepositoryRevisionIndex repositoryRevisionIndex,
			IndexLayer indexLayer, Logger logger) {
		// no Gerrit votes to schedule
	}

	@Override
	public void forceVoteOnMergeRequests(List<MergeRequest> mergeRequests,
			ConnectorConfiguration connectorConfiguration) {
		// This throws BadRequestException even for an empty list, so a Gerrit connector turns
		// every re-vote into a 400, and in the bulk endpoint later connectors are not processed.
		throw new BadRequestException("Gerrit votes cannot be forced: this server has no Gerrit connector.");
	}
}
