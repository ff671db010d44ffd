package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.artifact_store.IArtifactStoreClient;

import java.util.Collection;
import java.util.List;

import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.store.StorageException;

/** Finds the uploads of an S3 connector's bucket and adds their commits to the connector's commit tree. */
public class S3ChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** The bucket. */
	@StepParameterObject
	private S3ArtifactConnector connector;

	/** The commit tree of the connector. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	/** The analysed revisions of the code repositories, which revision-named uploads refer to. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryRevisionIndex repositoryRevisionIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	/** Returns the distinct commits of the uploads in the bucket, each without parents. */
	@Override
	protected Collection<ParentedCommitDescriptor> getExternalUploadCommits() throws StorageException {
		// The client, and so its connections, is closed when the listing ends or fails.
		try (IArtifactStoreClient client = connector.createClient(getIndexLayer())) {
			// Uploads of the same commit, e.g. in several partitions, give one commit. Only branch
			// and timestamp are kept.
			return connector.listUploads(client, repositoryRevisionIndex).stream()
					.map(S3ArtifactConnector.S3Upload::commit).distinct()
					.map(commit -> new ParentedCommitDescriptor(commit.getBranchName(), commit.getTimestamp(),
							List.of()))
					.toList();
		} catch (RepositoryException e) {
			// Wrapped because this method may only throw StorageException.
			throw new StorageException(e.getMessage(), e);
		}
	}

	@Override
	protected EExternalUploadType getUploadType() {
		return EExternalUploadType.EXTERNAL_STORAGE;
	}
}
