package com.melnevo.service.testimpact;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.user.User;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.testimpact.TiaRequestOptions;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;

/** The resolved commits of a test impact request: baseline (the start of the history if none is given) and end. */
public class TiaDataRetrieverOptions {

	/** The baseline commit. */
	private final CommitDescriptor baselineCommit;

	/** The end commit. */
	private final CommitDescriptor endCommit;

	private TiaDataRetrieverOptions(CommitDescriptor baselineCommit, CommitDescriptor endCommit) {
		this.baselineCommit = baselineCommit;
		this.endCommit = endCommit;
	}

	/** Resolves the commits of the request in the project. */
	public static TiaDataRetrieverOptions create(TiaRequestOptions options, InternalProjectId projectId, User user,
			IndexLayer indexLayer) throws StorageException {
		// Without a baseline, timestamp 0 is used, so the delta reaches back to the start of the
		// history.
		UnresolvedCommitDescriptor baseline = options.getBaseline() == null ? new UnresolvedCommitDescriptor(null, 0)
				: options.getBaseline();
		// The storage is passed as a supplier, so it is opened only if resolving needs it.
		return new TiaDataRetrieverOptions(
				UnresolvedCommitDescriptorUtils.resolve(baseline, () -> indexLayer.openProjectStorageSystem(projectId)),
				UnresolvedCommitDescriptorUtils.resolve(options.getEnd(),
						() -> indexLayer.openProjectStorageSystem(projectId)));
	}

	/** Returns the baseline commit. */
	public CommitDescriptor getBaselineCommit() {
		return baselineCommit;
	}

	/** Returns the end commit. */
	public CommitDescriptor getEndCommit() {
		return endCommit;
	}
}
