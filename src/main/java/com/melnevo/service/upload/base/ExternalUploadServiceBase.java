package com.melnevo.service.upload.base;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ForkJoinPool;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.glassfish.jersey.media.multipart.BodyPart;

/**
 * Base class of the services that take uploads of external data for a commit of the project, which the analysis then
 * adds as upload commits.
 *
 * @param <T> the query options of the upload
 */
public abstract class ExternalUploadServiceBase<T extends ExternalUploadServiceQueryOptions> extends ApiBase {

	/** The logger. */
	protected static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns the commit of the upload: the branch of the options' commit (the default branch if none is given) at
	 * its timestamp, or at the current time if it names the head of the branch.
	 */
	protected CommitDescriptor getUploadCommit(T parameters) throws BadRequestException, StorageException {
		UnresolvedCommitDescriptor commit = parameters.commit;
		String branchName = getDefaultBranchName();
		// Read once and kept when there is no commit or it names the head.
		long timestamp = System.currentTimeMillis();
		if (commit != null) {
			// A given branch is used even for a head commit; a commit without a branch keeps the
			// default branch but still gives its timestamp.
			if (commit.getBranchName() != null) {
				branchName = commit.getBranchName();
			}
			if (!commit.isHeadCommit()) {
				timestamp = commit.getTimestamp();
			}
		}
		return new CommitDescriptor(branchName, timestamp);
	}

	/** Returns the executor that runs the parallel work of an upload. */
	protected IParallelTaskExecutor getParallelTaskExecutor() {
		// Runs on the JVM-wide common pool, shared with everything else that uses it; subclasses
		// can override this to use their own executor.
		return IParallelTaskExecutor.forExecutorService(ForkJoinPool.commonPool());
	}

	/** Reads the content of the multi-part body part as UTF-8 text. */
	protected static String readBodyPart(BodyPart part) throws IOException {
		// The stream is closed even when reading fails. The whole part is held in memory, and
		// bytes that are not valid UTF-8 become replacement characters.
		try (InputStream input = part.getEntityAs(InputStream.class)) {
			return new String(input.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
