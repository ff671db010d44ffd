package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.client.IGitHubRepositoryApi;

import org.apache.logging.log4j.Logger;

/** Checks of repositories that a GitHub App reaches. */
public final class AppBasedGithubConnectorValidationUtils {

	private AppBasedGithubConnectorValidationUtils() {
		// Static helpers only.
	}

	/**
	 * Checks with the installation's access token that the user is a collaborator of the repository; fails with a
	 * {@link ConnectorValidationException} if GitHub does not know them as one.
	 */
	public static void checkUserIsCollaborator(GitHubApplicationDescription description, String accessToken,
			PlatformRepositoryIdentifier repository, String username, Logger logger)
			throws ConnectorValidationException, ServiceCallException {
		// The client authenticates as the App installation, not as the user, and logs every call
		// through the given logger.
		IGitHubRepositoryApi api = Retrofit.builder(description.getApiUrl()).withInteractionLogger(logger)
				.withBearerAuthentication(accessToken).create(IGitHubRepositoryApi.class);
		try {
			Retrofit.executeServiceCall(api.checkCollaborator(repository.owner(), repository.name(), username));
		} catch (ServiceCallException e) {
			// Only a 404 is read as "not a collaborator" and becomes a validation failure.
			if (e.getStatusCode() == 404) {
				throw new ConnectorValidationException(
						"The user " + username + " is no collaborator of the repository " + repository);
			}
			// Any other failing status is no validation verdict, so it reaches the caller
			// unchanged.
			throw e;
		}
	}
}
