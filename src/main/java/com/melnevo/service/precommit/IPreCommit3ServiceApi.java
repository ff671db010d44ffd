package com.melnevo.service.precommit;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Map;

import org.conqat.engine.index.shared.PreCommit3Result;
import org.conqat.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Endpoints of pre-commit analysis: a developer uploads changed files on top of a commit or branch of the
 * repository, gets a token, and polls with it for the findings of the uploaded files once the pre-commit branch
 * is analysed.
 */
public interface IPreCommit3ServiceApi {

	/**
	 * Requests the analysis of the uploaded files (uniform path to content; a null content marks a deleted file) on
	 * top of the commit with the given repository id or, without one, the head of the given branch (the default
	 * branch if unknown). Returns the token to poll with, the errors of the upload and the current findings of the
	 * uploaded files.
	 */
	@PUT
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Requests a pre-commit analysis of the uploaded files", tags = "Pre-Commit")
	PreCommit3Result requestPreCommitAnalysis(
			@Parameter(description = "The repository id of the commit the changes are based on.")
			@QueryParam("commit") @Nullable String commitId,
			@Parameter(description = "The branch the changes are based on.")
			@QueryParam("repository-parent-branch") @Nullable String repositoryParentBranchName,
			Map<String, @Nullable String> uploadData,
			@QueryParam("handle-file-paths-case-insensitive") @DefaultValue("false")
			boolean handleFilePathsCaseInsensitive) throws StorageException;

	/**
	 * Returns the findings of the uploaded files once the upload of the token is analysed; until then the result
	 * keeps the token and has no findings.
	 */
	@GET
	@Path("{token}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Polls the results of a pre-commit analysis", tags = "Pre-Commit")
	PreCommit3Result pollPreCommitResults(@PathParam("token") String token) throws StorageException;

	/**
	 * Deletes the current user's pre-commit branch of the given commit or branch, or all of the user's pre-commit
	 * branches if neither is given.
	 */
	@DELETE
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Deletes the pre-commit branches of the current user", tags = "Pre-Commit")
	void clearPreCommitBranch(@QueryParam("commit") @Nullable String commitId,
			@QueryParam("repository-parent-branch") @Nullable String repositoryParentBranchName)
			throws StorageException;
}
