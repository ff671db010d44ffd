package com.melnevo.core.authenticate.github;

import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.util.List;
import java.util.function.Function;

import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.string.StringUtils;

/** Reads the GitHub Apps configured for this server. */
public final class GitHubAppUtils {

	private GitHubAppUtils() {
		// Static helpers only.
	}

	/** Returns the descriptions of all configured GitHub Apps. */
	public static List<GitHubApplicationDescription> loadAllConfiguredApplications(ServerOptionIndex optionIndex)
			throws StorageException {
		// Every entry of this option must be a GitHubApplicationDescription, or the cast throws.
		return ServerOptionRegistry.getServerMultiOptionAll(GitHubApplicationDescription.OPTION_ID, optionIndex)
				.values().stream().map(GitHubApplicationDescription.class::cast).toList();
	}

	/**
	 * Returns the configured app with the id on the server of the URL (any server if the URL is empty), {@code null}
	 * if there is none; fails with the factory's exception if several match.
	 */
	public static <E extends Exception> GitHubApplicationDescription loadConfiguredApplication(String appId,
			String serverUrl, ServerOptionIndex optionIndex, Function<String, E> exceptionFactory)
			throws StorageException, E {
		List<GitHubApplicationDescription> matching = loadAllConfiguredApplications(optionIndex).stream()
				.filter(description -> description.appId.equals(appId) && (serverUrl.isEmpty()
						|| StringUtils.stripSuffix(description.serverUrl, "/")
								.equalsIgnoreCase(StringUtils.stripSuffix(serverUrl, "/"))))
				.toList();
		// The same app id may be configured on several servers. Rather than pick one, this fails,
		// which an empty URL makes more likely.
		if (matching.size() > 1) {
			throw exceptionFactory.apply("Several GitHub Apps with id " + appId + " match " + serverUrl);
		}
		// Callers get null, not an exception, when nothing matches.
		return matching.isEmpty() ? null : matching.getFirst();
	}
}
