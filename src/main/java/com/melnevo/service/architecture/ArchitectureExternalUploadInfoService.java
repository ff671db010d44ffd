/*
 * Serves two GET endpoints under a project's architecture-uploads path, both reading the project's
 * ExternalArchitectureUploadIndex. The list endpoint delegates to the static helper, which pairs
 * each stored commit with its upload in sorted commit order. The single-upload endpoint parses a
 * commit given as branch:timestamp and answers 404 when nothing was uploaded there. Other code can
 * call the helper directly with its own index.
 */
package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.conqat.engine.core.stream.IStreamWithException;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;

/** Lists the architecture uploads of a project and reads one back. */
@Path("api/projects/{project}/architecture-uploads")
public class ArchitectureExternalUploadInfoService extends ApiBase {

	/** Returns the architecture uploads of the project, oldest first. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Lists the architecture uploads", tags = "Architecture")
	public List<ArchitectureCommitUploadInfo> getArchitectureUploads() throws StorageException {
		// The helper has already read every upload before returning, so collecting only copies the
		// sorted pairs into the response list.
		return getArchitectureUploadCommits(openProjectIndex(ExternalArchitectureUploadIndex.class, null))
				.collect(Collectors.toList());
	}

	/** Returns the architecture upload at the commit ({@code branch:timestamp}). */
	@GET
	@Path("{commit:.+}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Returns an architecture upload", tags = "Architecture")
	public ArchitectureUploadInfo getArchitectureUpload(@PathParam("commit") String commit) throws StorageException {
		// The path pattern .+ lets the commit segment contain slashes, and a commit without an
		// upload becomes a 404 instead of an empty body.
		return openProjectIndex(ExternalArchitectureUploadIndex.class, null)
				.tryGetExternalUpload(CommitDescriptor.fromServiceCallFormat(commit))
				.orElseThrow(() -> new NotFoundException("No architecture upload at " + commit));
	}

	/** Returns the uploads of the index with their commits, ordered by commit. */
	public static IStreamWithException<ArchitectureCommitUploadInfo, StorageException> getArchitectureUploadCommits(
			ExternalArchitectureUploadIndex uploadIndex) throws StorageException {
		List<ArchitectureCommitUploadInfo> uploads = new ArrayList<>();
		// Sorting uses CommitDescriptor's natural ordering on a sorted copy, so the order of the
		// index's own collection does not matter.
		for (CommitDescriptor commit : uploadIndex.getCommits().stream().sorted().toList()) {
			// There is one index read per commit, all done before returning, so a failing read
			// throws here rather than while the caller consumes the stream.
			uploads.add(new ArchitectureCommitUploadInfo(commit, uploadIndex.getExternalUpload(commit)));
		}
		// Declaring StorageException as the stream's exception type lets callers chain operations
		// that throw it.
		return IStreamWithException.wrap(uploads.stream()).withException(StorageException.class);
	}

	/** An architecture upload with its commit. */
	public static class ArchitectureCommitUploadInfo {

		/** The upload commit. */
		@JsonProperty("commit")
		public final CommitDescriptor commit;

		/** The upload. */
		@JsonProperty("upload")
		public final ArchitectureUploadInfo architectureUploadInfo;

		/** Constructor. */
		public ArchitectureCommitUploadInfo(CommitDescriptor commit, ArchitectureUploadInfo architectureUploadInfo) {
			this.commit = commit;
			this.architectureUploadInfo = architectureUploadInfo;
		}
	}
}
