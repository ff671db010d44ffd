package com.melnevo.index.architecture.external;

import com.melnevo.core.index.CommitResolvingStorageSystem;

import java.util.List;
import java.util.Optional;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.index.schema.EStorageOption;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The architecture uploads of a project, each at its upload commit. An upload whose requested commit already held
 * one was moved to a later commit; the index keeps the requested (original) commit of such an upload. Uploads are
 * user input, so a rollback of the analysis keeps them.
 */
@Index(name = ExternalArchitectureUploadIndex.NAME, options = EStorageOption.NO_ROLLBACK,
		valueClasses = { ArchitectureUploadInfo.class, CommitDescriptor.class })
public class ExternalArchitectureUploadIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "external-architecture-uploads";

	/** The key prefix of the uploads. */
	private static final String UPLOAD_PREFIX = "upload/";

	/** The key prefix of the original commits. */
	private static final String ORIGINAL_PREFIX = "original/";

	// One index holds two kinds of values, told apart by key prefix: "upload/" plus the commit's
	// service call format keys an upload, and "original/" plus the same keys its requested commit.
	private final ValueIndex<Object> values;

	/** Constructor. */
	public ExternalArchitectureUploadIndex(IStore store) {
		values = ValueIndex.forSerializable(store);
	}

	/** Opens the index of the project's storage system, to read the original commits of its uploads. */
	public static ExternalArchitectureUploadIndex valueRetriever(CommitResolvingStorageSystem storageSystem)
			throws StorageException {
		// Reads with no history option, like the other callers of this index.
		return storageSystem.openProjectIndex(ExternalArchitectureUploadIndex.class, null);
	}

	/** Returns the commits of all uploads. */
	public List<CommitDescriptor> getCommits() throws StorageException {
		// Only upload keys are returned. The prefix is stripped and the rest is parsed back into a
		// commit, so original-commit entries never appear here.
		return values.getKeysStartingWith(UPLOAD_PREFIX).stream()
				.map(key -> CommitDescriptor.fromServiceCallFormat(key.substring(UPLOAD_PREFIX.length()))).toList();
	}

	/** Returns the upload at the commit, {@code null} if there is none. */
	public ArchitectureUploadInfo getExternalUpload(CommitDescriptor commit) throws StorageException {
		// The cast holds because only setExternalUpload writes keys under this prefix.
		return (ArchitectureUploadInfo) values.getValue(UPLOAD_PREFIX + commit.toServiceCallFormat());
	}

	/** Returns the upload at the commit, if there is one. */
	public Optional<ArchitectureUploadInfo> tryGetExternalUpload(CommitDescriptor commit) throws StorageException {
		return Optional.ofNullable(getExternalUpload(commit));
	}

	/** Stores the upload at the commit. */
	public void setExternalUpload(CommitDescriptor commit, ArchitectureUploadInfo upload) throws StorageException {
		// Replaces any upload already stored at the commit.
		values.setValue(UPLOAD_PREFIX + commit.toServiceCallFormat(), upload);
	}

	/** Deletes the uploads at the commits, with their original commits. */
	public void deleteExternalUploads(List<CommitDescriptor> commits) throws StorageException {
		for (CommitDescriptor commit : commits) {
			// Both keys are removed, so no original commit outlives its upload.
			values.removeValue(UPLOAD_PREFIX + commit.toServiceCallFormat());
			values.removeValue(ORIGINAL_PREFIX + commit.toServiceCallFormat());
		}
	}

	/** Records that the upload at the commit was requested for the original commit. */
	public void setOriginalCommit(CommitDescriptor commit, CommitDescriptor originalCommit) throws StorageException {
		// The key is the commit the upload was moved to; the value is the commit that was
		// requested.
		values.setValue(ORIGINAL_PREFIX + commit.toServiceCallFormat(), originalCommit);
	}

	/** Returns the commit that the upload at the commit was requested for, if it was moved from there. */
	public Optional<CommitDescriptor> getOriginalCommit(CommitDescriptor commit) throws StorageException {
		return Optional.ofNullable((CommitDescriptor) values.getValue(ORIGINAL_PREFIX + commit.toServiceCallFormat()));
	}
}
