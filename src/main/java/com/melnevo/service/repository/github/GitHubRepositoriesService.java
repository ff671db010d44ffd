/*
 * Serves GitHub App data to administrators over REST: the repositories reachable through
 * configured app installations and, for one repository named in a query parameter, its languages,
 * default branch, branch names and important-branch patterns. The listing goes through each valid
 * app description, reads its installation ids from the global installation index, fetches each
 * installation's repositories in parallel and keeps those the current user collaborates on, unless
 * the app skips that check. Each single-repository endpoint first calls createAccessHelper, which
 * maps the repository to an installation, then to an app id, then to that app's configured server
 * URL, and builds its clients from the result.
 */
package com.melnevo.service.repository.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.authenticate.github.GitHubAppUtils;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.client.GitHubAppClient;
import com.melnevo.core.authenticate.github.dto.InstallationRepositories;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.github.index.LongKey;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.AppBasedGithubConnectorValidationUtils;
import com.melnevo.index.repository.git.github.GitHubAppBasedRepositoryAccessHelper;
import com.melnevo.index.repository.git.github.GitHubMergeRequestProvider;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.client.GitHubRepositoriesClient;
import com.melnevo.index.repository.git.github.data.GitHubBranch;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.EPayloadIndexAccessMode;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.GitHubDataFetchConfiguration;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.github.GitHubServiceBase;
import com.melnevo.service.project.project_creation_wizard.ImportantBranchCalculator;
import com.melnevo.service.project.project_creation_wizard.ProjectLanguage;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.pattern.IncludeExcludeRegexSupport;
import org.conqat.engine.persistence.store.StorageException;

@Path("api/github")
public class GitHubRepositoriesService extends GitHubServiceBase {

	/**
	 * Shared by all endpoints, returned from getLogger and passed to the collaborator check and to
	 * each access helper.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Concurrently fetch all GitHub projects that the service has access to. */
	@GET
	@io.swagger.v3.oas.annotations.Operation(summary = "Gets GitHub repositories for all installed apps by github server URL", description = "Get all GitHub repositories the instance can access.", tags = {
			"Project"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Map<String, List<InstallationRepository>> fetchGitHubProjects()
			throws StorageException, ServiceCallException, ExecutionException, InterruptedException {
		List<GitHubApplicationDescription> appDescriptions = getValidGitHubApplicationDescriptions();
		GitHubInstallationIndex gitHubInstallationIndex = openGlobalIndex(GitHubInstallationIndex.class);
		Map<String, List<InstallationRepository>> result = new HashMap<>();
		for (GitHubApplicationDescription appDescription : appDescriptions) {
			String appId = appDescription.appId;
			// App ids are stored as strings but the index is keyed by long, so a non-numeric id
			// makes this throw NumberFormatException.
			Set<Long> installationIdsForAppId = gitHubInstallationIndex.getInstallationIdsForAppId(Long.parseLong(appId));
			// One client per app is shared by all parallel tasks of that app, both for listing
			// repositories and for installation tokens.
			GitHubAppClient githubAppClient = getGithubAppClient(appId);
			// The list is synchronized because each parallel task appends its installation's
			// repositories to it concurrently.
			List<InstallationRepository> installationRepositories = Collections.synchronizedList(new ArrayList<>());
			// Each task lists one installation's repositories, filters them for the current user
			// and adds the survivors. For example, two installations with 3 and 2 permitted
			// repositories add 5 entries.
			getParallelTaskExecutor().processInParallel(installationIdsForAppId,
					id -> installationRepositories.addAll(getRepositoriesUserHasAccessTo(appDescription, id,
							githubAppClient.getInstallationRepositories(id), githubAppClient)));
			// Results are keyed by server URL, so the repositories of configured apps on the same
			// server URL are combined into one list.
			result.computeIfAbsent(githubAppClient.getApplicationDescriptionServerUrl(), url -> new ArrayList<>())
					.addAll(installationRepositories);

		}
		return result;
	}

	/**
	 * Filters one installation's repositories down to those the current user may see. The result
	 * is a set, so entries equal under InstallationRepository's equality are kept only once within
	 * this installation, but the caller's list can still hold the same repository from different
	 * installations.
	 */
	private Set<InstallationRepository> getRepositoriesUserHasAccessTo(GitHubApplicationDescription appDescription,
																	   Long id,
																	   InstallationRepositories installationRepositories,
																	   GitHubAppClient githubAppClient) throws ServiceCallException, StorageException {
		Set<InstallationRepository> repositories = new HashSet<>();
		for (InstallationRepository installationRepository : installationRepositories.getRepositories()) {
			// The installation token authorizes the collaborator check below for this repository.
			String accessToken = githubAppClient.getOrCreateInstallationToken(id);
			PlatformRepositoryIdentifier repositoryIdentifier = new PlatformRepositoryIdentifier(
					installationRepository.getOwner(),
					installationRepository.getName());
			// Apps configured to skip the check expose every repository of the installation.
			if (appDescription.skipCollaboratorCheck) {
				repositories.add(installationRepository);
				continue;
			}
			try {
				// Signals a non-collaborator by throwing ConnectorValidationException rather than
				// by returning a value.
				AppBasedGithubConnectorValidationUtils.checkUserIsCollaborator(appDescription, accessToken,
						repositoryIdentifier, getUser().getUsername(), LOGGER);
				repositories.add(installationRepository);
			} catch (ConnectorValidationException e) {
				// A failed check drops only this repository and the loop goes on, so one
				// non-collaborator repository does not abort the listing.
				LOGGER.debug("Skipping repository {} as user is not a collaborator.", repositoryIdentifier, e);
			}
		}
		return repositories;
	}

	@GET
	@Path("languages")
	@io.swagger.v3.oas.annotations.Operation(summary = "Gets language of a repo.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<ProjectLanguage> getGitHubLanguages(@QueryParam("repository") String repository)
			throws StorageException, ServiceCallException {
		GitHubAppBasedRepositoryAccessHelper<ServiceCallException> accessHelper = createAccessHelper(
				repository);
		GitHubRepositoriesClient client = accessHelper.createGitHubRepositoriesClient();
		// The returned map goes straight to ProjectLanguage.fromGitHub, which turns it into the
		// response list.
		Map<String, Long> languages = client.getRepositoryLanguages(
				PlatformRepositoryIdentifier.fromRepositoryName(repository));
		return ProjectLanguage.fromGitHub(languages);
	}

	@GET
	@Path("default-branch")
	@io.swagger.v3.oas.annotations.Operation(summary = "Gets the default branch of a repo.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getGitHubDefaultBranch(@QueryParam("repository") String repository) throws ServiceCallException, StorageException {
		GitHubAppBasedRepositoryAccessHelper<ServiceCallException> accessHelper = createAccessHelper(
				repository);
		GitHubRepositoriesClient client = accessHelper.createGitHubRepositoriesClient();
		// Makes a single repository lookup and returns only its default branch name.
		return client.getRepository(PlatformRepositoryIdentifier.fromRepositoryName(repository)).defaultBranch();
	}

	@GET
	@Path("branches")
	@io.swagger.v3.oas.annotations.Operation(summary = "Gets all branches of a repo.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<String> getGitHubBranches(@QueryParam("repository") String repository) throws ServiceCallException, StorageException {
		GitHubAppBasedRepositoryAccessHelper<ServiceCallException> accessHelper = createAccessHelper(
				repository);
		GitHubRepositoriesClient client = accessHelper.createGitHubRepositoriesClient();
		// Every branch is reduced to its name, and the list keeps the order in which the client
		// returns the branches.
		return client.listAllBranches(PlatformRepositoryIdentifier.fromRepositoryName(repository)).stream()
				.map(GitHubBranch::name).toList();
	}

	@GET
	@Path("important-branches")
	@io.swagger.v3.oas.annotations.Operation(summary = "Gets the important branches of a repo.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<String> getGitHubImportantBranches(@QueryParam("repository") String repository) throws ServiceCallException, StorageException {
		GitHubAppBasedRepositoryAccessHelper<ServiceCallException> accessHelper = createAccessHelper(
				repository);

		GitHubRepositoriesClient repoClient = accessHelper.createGitHubRepositoriesClient();
		GitHubPullRequestClient pullRequestClient = accessHelper.createGitHubPullRequestClient();
		PlatformRepositoryIdentifier repositoryIdentifier = PlatformRepositoryIdentifier
				.fromRepositoryName(repository);

		// The full branch list is fetched once and serves both as all branch names and, filtered,
		// as the protected branch names.
		List<GitHubBranch> branches = repoClient.listAllBranches(repositoryIdentifier);
		// The payload index access mode is DISABLED, so open merge requests are fetched only
		// through the pull request client.
		GitHubDataFetchConfiguration dataFetchConfiguration = new GitHubDataFetchConfiguration(pullRequestClient, null,
				EPayloadIndexAccessMode.DISABLED);

		// A new IncludeExcludeRegexSupport is passed with no patterns added, so the provider gets
		// no include or exclude rules from this code.
		GitHubMergeRequestProvider provider = new GitHubMergeRequestProvider(dataFetchConfiguration, repository, new IncludeExcludeRegexSupport(), "service");

		return getImportantBranchPatterns(provider, branches);
	}

	/**
	 * Combines three inputs for the calculator: the target branches of open merge requests, all
	 * branch names, and the names of protected branches.
	 */
	private static List<String> getImportantBranchPatterns(GitHubMergeRequestProvider provider,
														   List<GitHubBranch> branches) throws ServiceCallException {
		// A branch that is the target of several open merge requests appears once per request in
		// this list.
		List<String> mergeRequestTargets = provider.getAllSupportedOpenMergeRequests().stream()
				.map(MergeRequest::getTargetBranch).toList();
		List<String> allBranches = branches.stream().map(GitHubBranch::name).toList();
		List<String> gitHubProtectedBranches = branches.stream().filter(GitHubBranch::isProtected)
				.map(GitHubBranch::name).toList();
		ImportantBranchCalculator importantBranchCalculator = new ImportantBranchCalculator(mergeRequestTargets,
				allBranches, gitHubProtectedBranches);
		return importantBranchCalculator.getImportantBranchPattern();
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Resolves the repository to its configuration in three steps, each of which can fail with
	 * ServiceCallException: find an installation that contains the repository, look up that
	 * installation's app id, and find the configured app with that id. Only the app's server URL,
	 * the repository and the global storage are handed to the helper.
	 */
	private GitHubAppBasedRepositoryAccessHelper<ServiceCallException> createAccessHelper(String repository)
			throws StorageException, ServiceCallException {
		GitHubInstallationIndex gitHubInstallationIndex = openGlobalIndex(GitHubInstallationIndex.class);
		// Scans every installation and its repository collection for an exact match of the name
		// given in the query.
		List<String> installations = gitHubInstallationIndex.getAllRepositoryInstallations()
				.filter((installation, repos) -> repos.contains(repository))
				.map((installation, repos) -> installation).stream().toList();
		// If several installations contain the repository, only the first one in stream order is
		// used.
		Optional<String> installation = installations.stream().findFirst();
		if (installation.isEmpty()) {
			throw new ServiceCallException("No installation found for repository '%s'".formatted(repository));
		}
		// Installation ids are stored as strings, so they are parsed to a long key here, and a
		// non-numeric id throws NumberFormatException.
		Optional<Long> appId = gitHubInstallationIndex.getAppId(new LongKey(Long.parseLong(installation.get())));
		if (appId.isEmpty()) {
			throw new ServiceCallException("No installation found for app '%s'".formatted(repository));
		}
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		List<GitHubApplicationDescription> gitHubApplicationDescriptions = GitHubAppUtils.loadAllConfiguredApplications(optionIndex);
		// The stored app id is a long while configured descriptions hold a string, so the long is
		// formatted before the comparison.
		GitHubApplicationDescription appDescription = gitHubApplicationDescriptions.stream().filter(desc -> desc.appId.equals(Long.toString(appId.get()))).findFirst().orElseThrow(() -> new ServiceCallException("No installation found for app '%s'".formatted(repository)));
		return new GitHubAppBasedRepositoryAccessHelper<>(appDescription.serverUrl, repository,
				getGlobalStorageSystem(),
				ServiceCallException::new, LOGGER);
	}
}
