package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.GitHubAppUtils;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.client.GitHubAppClient;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.client.GitHubRepositoriesClient;
import com.melnevo.index.repository.git.github.client.IGitHubRepositoryApi;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.Logger;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Accesses a repository through the GitHub App installed on it: finds the installation that reaches the repository
 * and the app on the server, and creates clients authorized with the installation's access token.
 *
 * @param <E> the exception thrown if the repository cannot be accessed
 */
public class GitHubAppBasedRepositoryAccessHelper<E extends Exception> {

	private final String serverUrl;

	private final String repository;

	private final GlobalStorageSystem storageSystem;

	/**
	 * Turns a message into the caller's exception type. Only the message is passed, never the
	 * cause.
	 */
	private final Function<String, E> exceptionFactory;

	private final Logger logger;

	/** Constructor for the repository (full name) on the server of the given URL. */
	public GitHubAppBasedRepositoryAccessHelper(String serverUrl, String repository, GlobalStorageSystem storageSystem,
			Function<String, E> exceptionFactory, Logger logger) {
		this.serverUrl = serverUrl;
		this.repository = repository;
		this.storageSystem = storageSystem;
		this.exceptionFactory = exceptionFactory;
		this.logger = logger;
	}

	/** Creates a client of the repository's contents and branches. */
	public GitHubRepositoriesClient createGitHubRepositoriesClient() throws E, StorageException {
		// Each call searches the installations and fetches a token anew; nothing is cached in this
		// class.
		return new GitHubRepositoriesClient(createApi());
	}

	/** Creates a client of the repository's pull requests. */
	public GitHubPullRequestClient createGitHubPullRequestClient() throws E, StorageException {
		return new GitHubPullRequestClient(createApi());
	}

	private IGitHubRepositoryApi createApi() throws E, StorageException {
		GitHubInstallationIndex installationIndex = storageSystem.openGlobalIndex(GitHubInstallationIndex.class);
		// Read once before the loop. The keys are installation ids as strings.
		Map<String, List<String>> repositoriesByInstallationId = installationIndex.getAllRepositoryInstallations()
				.toMap();
		for (GitHubApplicationDescription description : GitHubAppUtils
				.loadAllConfiguredApplications(storageSystem.openGlobalIndex(ServerOptionIndex.class))) {
			// One trailing slash is stripped from each side, so "…/" and "…" match. Case and any
			// other difference still count.
			if (!StringUtils.stripSuffix(description.serverUrl, "/")
					.equals(StringUtils.stripSuffix(serverUrl, "/"))) {
				continue;
			}
			// The app id is stored as text. A non-numeric id throws NumberFormatException, which
			// is not mapped to E.
			for (long installationId : installationIndex.getInstallationIdsForAppId(Long.parseLong(description.appId))) {
				// An installation without entries counts as reaching no repository. The full name
				// must match exactly, case included.
				if (repositoriesByInstallationId.getOrDefault(Long.toString(installationId), List.of())
						.contains(repository)) {
					// The first matching app and installation wins, in the order the applications
					// are configured.
					return createApi(description, installationId);
				}
			}
		}
		// Reached when no app is configured for this server, or none of its installations lists
		// the repository.
		throw exceptionFactory.apply("No installation of a GitHub App on " + serverUrl + " reaches " + repository);
	}

	private IGitHubRepositoryApi createApi(GitHubApplicationDescription description, long installationId) throws E {
		try {
			String token = new GitHubAppClient(description, logger).getOrCreateInstallationToken(installationId);
			return Retrofit.builder(description.getApiUrl()).withInteractionLogger(logger)
					.withBearerAuthentication(token).create(IGitHubRepositoryApi.class);
		} catch (ServiceCallException e) {
			// The cause is dropped, and only its message reaches E.
			throw exceptionFactory.apply("No access token of the installation " + installationId + " of "
					+ repository + ": " + e.getMessage());
		}
	}
}
