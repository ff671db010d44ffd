package com.melnevo.index.architecture.external;

import java.io.Serializable;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.index.schema.EStorageOption;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The newest upload of each architecture file (by uniform path) that the analysis has to take into account. */
@Index(name = ArchitectureUploadAnalysisStateIndex.NAME, options = EStorageOption.NO_ROLLBACK,
		valueClasses = ArchitectureUploadAnalysisStateIndex.ArchitectureUpload.class)
public class ArchitectureUploadAnalysisStateIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "architecture-upload-analysis-state";

	/**
	 * Keyed by uniform path, so each architecture file has one entry.
	 */
	private final ValueIndex<ArchitectureUpload> uploads;

	/** Constructor. */
	public ArchitectureUploadAnalysisStateIndex(IStore store) {
		uploads = ValueIndex.forSerializable(store);
	}

	/** Records the upload of the architecture at the commit. */
	public void setArchitectureUpload(String uniformPath, CommitDescriptor commit, EArchitectureUploadType type)
			throws StorageException {
		// Replaces any earlier entry for the path. "Newest" means the last one set, not the one
		// with the latest commit.
		uploads.setValue(uniformPath, new ArchitectureUpload(commit, type));
	}

	/** An upload of an architecture: its commit and whether it added or deleted the architecture. */
	public record ArchitectureUpload(CommitDescriptor commit, EArchitectureUploadType type) implements Serializable {
	}

	/** What an upload did to an architecture. */
	public enum EArchitectureUploadType {

		/** Added or changed the architecture. */
		ADD,

		/** Deleted the architecture. */
		DELETE
	}
}
