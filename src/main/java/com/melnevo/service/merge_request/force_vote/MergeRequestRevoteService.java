/*
 * Lets administrators re-vote on every merge request in a project, and project viewers re-vote on
 * one, by handing merge requests to a connector-specific force-vote strategy. Both endpoints first
 * narrow the project's connectors to voting connectors, using the project configuration read from
 * the meta index, and then to those with an integration enabled. Each remaining connector is
 * mapped to a strategy by its repository type. The merge request index opened by the endpoint is
 * passed into the Git strategy, so lookup and scheduling use the same index instance. User-facing
 * failures such as no connector, no matching merge request or an unknown connector type surface as
 * BadRequestException.
 */
package com.melnevo.service.merge_request.force_vote;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.merge_request.force_vote.strategy.GerritMergeRequestVoteStrategy;
import com.melnevo.service.merge_request.force_vote.strategy.GitMergeRequestVoteStrategy;
import com.melnevo.service.merge_request.force_vote.strategy.IMergeRequestForceVoteStrategy;
import com.melnevo.service.merge_request.force_vote.strategy.NoOpMergeRequestVoteStrategy;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/merge-requests/re-vote")
public class MergeRequestRevoteService extends ApiBase {
	/**
	 * Besides logging skipped connectors here, this logger is handed to the Git and Gerrit
	 * strategies, so their scheduling errors are logged under this class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Trigger merge request state update on all merge requests for the given project. */
	@POST
	@Operation(summary = "Re-vote on all open merge requests",
			description = "Re-votes on all open merge requests in the project. This can be used to manually trigger voting or commenting.",
			responses = {
					@ApiResponse(responseCode = "400", description = "No voting connector is configured for the project"),
					@ApiResponse(responseCode = "502", description = "Retrieving open merge requests failed")
			},
			tags = {"Debugging", "Merge Requests", "Voting Connectors"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void revoteOnAllOpenMergeRequests() throws StorageException {
		// Voting connectors are those accepted by VotingConnectorUtils.isVotingConnector; whether
		// voting is switched on is checked separately below.
		List<ConnectorConfiguration> projectConnectors = getAllProjectVotingConnectors();
		if (projectConnectors.isEmpty()) {
			throw new BadRequestException("No voting connectors configured for project " + serviceInfo.getPrimaryPublicId());
		}

		// The second filtering pass lets the two error cases be told apart: no voting connector at
		// all versus voting connectors that all have every integration disabled.
		List<ConnectorConfiguration> connectorConfigurationsToVoteOn = new ArrayList<>();
		for (ConnectorConfiguration connectorConfiguration : projectConnectors) {
			if(CcpIntegrationFeatureEnablements.isAnyIntegrationEnabled(connectorConfiguration)) {
				connectorConfigurationsToVoteOn.add(connectorConfiguration);
			} else {
				LOGGER.atInfo().log("Voting disabled for {} Connector '{}'. Skipping.",
						connectorConfiguration.getRawType(), connectorConfiguration.getIdentifier());
			}
		}

		// Reached when every voting connector was skipped above, so nothing would be scheduled.
		if (connectorConfigurationsToVoteOn.isEmpty()) {
			throw new BadRequestException("Could not re-vote on open merge requests. No voting connector with voting enabled was found in project " + serviceInfo.getPrimaryPublicId());
		}

		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);

		// The same full list goes to every strategy; the Git strategy keeps only the merge
		// requests whose repository name matches its connector, so one connector does not vote on
		// another repository's requests.
		List<MergeRequest> openMergeRequests = mergeRequestIndex.getAllMergeRequests();
		for (ConnectorConfiguration connectorConfiguration : connectorConfigurationsToVoteOn) {
			// A fresh strategy is built per connector because its type decides which strategy and
			// which indexes are used.
			IMergeRequestForceVoteStrategy strategy = getVotingStrategyForConnector(connectorConfiguration, mergeRequestIndex);
			strategy.forceVoteOnMergeRequests(openMergeRequests, connectorConfiguration);
		}

	}

	/** Trigger voting on a specific merge request for the given project. */
	@POST
	@Path("{idWithRepository}")
	@Operation(summary = "Re-vote on a specific open merge request",
			description = "Re-votes on a specific open merge request in the project. This can be used to manually trigger voting or commenting.",
			responses = {
					@ApiResponse(responseCode = "400", description = "No voting connector is configured for the project"),
					@ApiResponse(responseCode = "502", description = "Retrieving open merge requests failed")
			},
			tags = "Merge Requests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void revoteOnMergeRequest(@Parameter(description = "The unique merge request composite identifier used in Melnevo.\n" +
			"It must be composed of the Repository Name (from the connector config), a forward slash (/), and the actual merge request ID.\n" +
			"Example: If the Repository Name is 'my-project/my-repo' and the merge request ID is 1234, then the required value is 'my-project/my-repo/1234'.")
									 @PathParam("idWithRepository") MergeRequestIdentifier identifier) throws StorageException {
		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
		// The identifier is parsed from the path as repository name, slash and id, as described in
		// the parameter documentation.
		Optional<MergeRequest> mergeRequest = mergeRequestIndex.getMergeRequest(identifier);
		if (mergeRequest.isEmpty()) {
			throw new BadRequestException("Merge request with id " + identifier.toString() + " does not exist in project " + serviceInfo.getPrimaryPublicId());
		}
		
		// A merge request counts only for a connector that is a voting connector, has an
		// integration enabled and matches the merge request's repository.
		Optional<ConnectorConfiguration> correspondingConnector = getConnectorCorrespondingToMergeRequest(mergeRequest.get());
		if (correspondingConnector.isEmpty()) {
			throw new BadRequestException("Could not re-vote on merge request with id " + identifier.toString() + ". A corresponding connector with voting enabled was " +
					"not found in project " + serviceInfo.getPrimaryPublicId());
		}

		IMergeRequestForceVoteStrategy strategy = getVotingStrategyForConnector(correspondingConnector.get(), mergeRequestIndex);
		// The single merge request is wrapped in a list so the same strategy entry point serves
		// both endpoints.
		strategy.forceVoteOnMergeRequests(List.of(mergeRequest.get()), correspondingConnector.get());
	}


	/**
	 * Returns the first connector, in configuration order, that passes the predicate, so when two
	 * connectors name the same repository only the earlier one is used.
	 */
	private Optional<ConnectorConfiguration> getConnectorCorrespondingToMergeRequest(MergeRequest mergeRequest) throws StorageException {
		Predicate<ConnectorConfiguration> connectorMatchesMergeRequest = connector -> {

			if (!CcpIntegrationFeatureEnablements.isAnyIntegrationEnabled(connector)) {
				return false;
			}

			// The "Repository name" option takes precedence; "Repository identifier" is consulted
			// only when the name is null. Matching ignores case, so a connector named "Org/Repo"
			// matches a merge request from "org/repo".
			String repositoryName = connector.getOptionValue("Repository name");
			if (repositoryName != null) {
				return mergeRequest.getRepositoryName().equalsIgnoreCase(repositoryName);
			}
			String repoIdentifier = connector.getOptionValue("Repository identifier");
			// If the identifier option is also null, String.equalsIgnoreCase(null) returns false
			// and the connector is rejected.
			return mergeRequest.getRepositoryName().equalsIgnoreCase(repoIdentifier);
		};

		return getAllProjectVotingConnectors().stream()
				.filter(connectorMatchesMergeRequest)
				.findFirst();
	}

	/**
	 * Reads the project configuration afresh from the meta index on each call instead of caching
	 * it.
	 */
	private List<ConnectorConfiguration> getAllProjectVotingConnectors() throws StorageException {
		MetaIndex projectMetaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration config = projectMetaIndex.getValue(ProjectConfiguration.class);
		return CollectionUtils.filter(config.getConnectors(), VotingConnectorUtils::isVotingConnector);
	}


	private IMergeRequestForceVoteStrategy getVotingStrategyForConnector(ConnectorConfiguration connectorConfiguration, MergeRequestIndex mergeRequestIndex) throws StorageException {
		// A connector whose raw type does not map to a known repository type is reported as a bad
		// request, naming the raw type.
		ERepositoryConnector connector = connectorConfiguration
				.getRepositoryType()
				.orElseThrow(() -> new BadRequestException("Fetching voting strategy failed: Could not find connector of type '%s'.".formatted(connectorConfiguration.getRawType())));

		final IMergeRequestForceVoteStrategy strategy;
		switch (connector) {

			case GITLAB:
			case GITHUB:
			case BITBUCKET:
			case BITBUCKET_SERVER:
			case GITEA:
			case SCM_MANAGER:
			case AZURE_DEVOPS_GIT:
			case ARTIFICIAL_MERGE_REQUEST:
				// Every listed Git-hosting type shares one strategy; the concrete trigger is
				// chosen later inside it from the connector type.
				strategy = new GitMergeRequestVoteStrategy(serviceInfo.getInternalId(), mergeRequestIndex, openCommitDescriptorIndex(), getIndexLayer(), LOGGER);
				break;

			case GERRIT:
				// Gerrit needs the repository log and revision indexes instead of the merge
				// request index, so only this branch opens them.
				RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
				RepositoryRevisionIndex repositoryRevisionIndex = openProjectIndex(RepositoryRevisionIndex.class, null);
				strategy = new GerritMergeRequestVoteStrategy(serviceInfo.getInternalId(), openCommitDescriptorIndex(), repositoryLogIndex, repositoryRevisionIndex, getIndexLayer(), LOGGER);
				break;

			// Other repository types fall back to a strategy class named NoOp.
			default:
				strategy = new NoOpMergeRequestVoteStrategy();
		}

		return strategy;
	}

}
