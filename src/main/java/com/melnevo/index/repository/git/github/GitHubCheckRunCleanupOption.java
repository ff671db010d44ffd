package com.melnevo.index.repository.git.github;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import org.conqat.engine.persistence.store.StorageException;

/**
 * Server option {@value #OPTION_ID}: whether check runs were posted "in progress", so that ones left in progress
 * need to be cleaned up.
 */
public class GitHubCheckRunCleanupOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "github.check-run-cleanup";

	/** Whether the cleanup is enabled. */
	public boolean enabled;

	/** Stores the option enabled. */
	public static void enable(IndexLayer indexLayer) throws StorageException {
		// Stores a new instance with enabled set to true under OPTION_ID, so repeated calls store
		// the same value.
		GitHubCheckRunCleanupOption option = new GitHubCheckRunCleanupOption();
		option.enabled = true;
		ServerOptionRegistry.setServerOption(OPTION_ID, option, indexLayer.openGlobalIndex(ServerOptionIndex.class));
	}
}
