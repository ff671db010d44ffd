package com.melnevo.core.authenticate.github;

import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.util.List;

import org.conqat.engine.persistence.store.StorageException;

/** Reads the GitHub Apps configured for this server. */
public final class GitHubAppUtils {

	private GitHubAppUtils() {
		// Static helpers only.
	}

	/** Returns the descriptions of all configured GitHub Apps. */
	public static List<GitHubApplicationDescription> loadAllConfiguredApplications(ServerOptionIndex optionIndex)
			throws StorageException {
		return ServerOptionRegistry.getServerMultiOptionAll(GitHubApplicationDescription.OPTION_ID, optionIndex)
				.values().stream().map(GitHubApplicationDescription.class::cast).toList();
	}
}
