package com.melnevo.index.utils;

import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for external uploads. */
public final class ExternalUploadUtils {

	private ExternalUploadUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the commit at which an upload proposed for the commit is stored: the proposed commit if it holds no
	 * upload (or if an existing upload there is to be replaced), else the first later millisecond on its branch that
	 * holds none, for which the proposed commit is recorded as the original one.
	 */
	public static CommitDescriptor getAdjustedCommit(CommitDescriptor proposedCommit,
			ExternalArchitectureUploadIndex uploadIndex, boolean replaceExistingUpload) throws StorageException {
		if (replaceExistingUpload) {
			return proposedCommit;
		}
		CommitDescriptor commit = proposedCommit;
		// Each step moves one millisecond later on the same branch until a commit holds no upload.
		// For example, uploads at t and t+1 give t+2.
		while (uploadIndex.tryGetExternalUpload(commit).isPresent()) {
			commit = new CommitDescriptor(commit.getBranchName(), commit.getTimestamp() + 1);
		}
		// The original commit is recorded only when the commit moved, so an upload stored at its
		// proposed commit gets no entry.
		if (!commit.equals(proposedCommit)) {
			uploadIndex.setOriginalCommit(commit, proposedCommit);
		}
		return commit;
	}
}
