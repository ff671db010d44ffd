/*
 * REST endpoints that take the name of stored external credentials from the path and query GitLab
 * for the projects visible to that account, a project's languages, the user's access level, the
 * default branch, all branches and the important branches. Each request looks the credentials up
 * again in the global external credentials index and builds a new GitLab client, so no per-request
 * state is kept on the service; the static logger is the only shared field. Branch names are read
 * through git with the stored username and password, not through the GitLab client. Important
 * branches are derived from the full branch list together with the target branches of open merge
 * requests.
 */
package com.melnevo.service.project.project_creation_wizard;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.repository.git.GitBranchRetriever;
import com.melnevo.index.repository.git.gitlab.GitLabClient;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestProvider;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.pattern.IncludeExcludeRegexSupport;
import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.store.StorageException;

@Path("api/projects/gitlab/{credentialsName}")
public class GitlabRepositoriesService extends ApiBase {
	/**
	 * Handed to every GitLab client that this service creates.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@Operation(summary = "Gets GitLab repositories for an account", description = "Get all GitLab repositories that the current user has reporter access to.", tags = {
			"Project"})
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW, entityPathParameter = "credentialsName")
	public List<GitLabProject> fetchGitlabProjects(
			@Parameter(description = "Name of the external accounts") @PathParam("credentialsName") String credentialsName) throws StorageException, ServiceCallException {

		// The list comes straight from the client and is not filtered or sorted here.
		return getGitLabClient(credentialsName).listProjectsUserHasReporterAccessTo();
	}

	@GET
	@Path("languages")
	@Operation(summary = "Get GitLab repository languages", description = "Gets all languages associated with a GitLab repository, including their usage percentages in the project codebase.", tags = {
			"Project"})
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW, entityPathParameter = "credentialsName")
	public List<ProjectLanguage> getLanguagesForGitlabProject(
			@Parameter(description = "Name of the external account") @PathParam("credentialsName") String credentialsName,
			@Parameter(description = "ID of the GitLab repository") @QueryParam("repoId") String projectId) throws StorageException, ServiceCallException {

		GitLabClient client = getGitLabClient(credentialsName);
		// Keys are language names and values are their shares of the codebase;
		// ProjectLanguage.fromGitLab turns each entry into a response object.
		Map<String, Double> languagesMapFromGitLab = client.getLanguagesForProject(projectId).getLanguages();
		return ProjectLanguage.fromGitLab(languagesMapFromGitLab);
	}

	@GET
	@Path("access-level")
	@Operation(summary = "Get current user's access level", description = "Gets the access level for the current user in a given GitLab repository.", tags = {
			"Project"})
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW, entityPathParameter = "credentialsName")
	public int getAccessLevel(
			@Parameter(description = "Name of the external account") @PathParam("credentialsName") String credentialsName,
			@Parameter(description = "ID of the GitLab repository") @QueryParam("repoId") String repoId) throws StorageException, ServiceCallException {
		// Only the numeric level is returned, not the access-level object itself.
		return getGitLabClient(credentialsName).getProjectAccessLevel(repoId).getLevel();
	}

	@GET
	@Path("default-branch")
	@Operation(summary = "Get GitLab default branch", description = "Gets the default branch of a GitLab repository.", tags = {
			"Project"})
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW, entityPathParameter = "credentialsName")
	public String getDefaultBranchForGitlabProject(
			@Parameter(description = "Name of the external account") @PathParam("credentialsName") String credentialsName,
			@Parameter(description = "ID of the GitLab repository") @QueryParam("repoId") String projectId) throws StorageException, ServiceCallException {

		GitLabClient client = getGitLabClient(credentialsName);
		// The whole project is fetched even though only its default branch is read.
		GitLabProject project = client.getProject(projectId);
		return project.getDefaultBranch();
	}

	@GET
	@Path("branches")
	@Operation(summary = "Get GitLab default branch", description = "Gets the default branch of a GitLab repository.", tags = {
			"Project"})
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW, entityPathParameter = "credentialsName")
	public List<String> getAllBranchesForGitlabProject(
			@Parameter(description = "Name of the external account") @PathParam("credentialsName") String credentialsName,
			@Parameter(description = "ID of the GitLab repository") @QueryParam("repoId") String projectId) throws StorageException, ServiceCallException {
		// Delegates to getBranches, the same lookup that the important-branches endpoint uses.
		return getBranches(credentialsName, projectId);
	}

	@GET
	@Path("important-branches")
	@Operation(summary = "Get GitLab important branches", description = "Gets the important branches of a GitLab repository.", tags = "Project")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW, entityPathParameter = "credentialsName")
	public List<String> getImportantBranchesForGitlabProject(
			@Parameter(description = "Name of the external account") @PathParam("credentialsName") String credentialsName,
			@Parameter(description = "ID of the GitLab repository") @QueryParam("repoId") String projectId) throws StorageException, ServiceCallException {
		GitLabClient client = getGitLabClient(credentialsName);

		// The provider is created with a new IncludeExcludeRegexSupport and gets no patterns from
		// this request.
		GitLabMergeRequestProvider mergeRequestProvider = new GitLabMergeRequestProvider(projectId, client, new IncludeExcludeRegexSupport());

		// The calculator receives the target branches of all supported open merge requests, every
		// branch of the repository, and an empty third list. getBranches resolves the credentials
		// a second time and builds its own client, so this request does two credential lookups and
		// uses two clients.
		ImportantBranchCalculator importantBranchCalculator = new ImportantBranchCalculator(mergeRequestProvider.getAllSupportedOpenMergeRequests().stream().map(MergeRequest::getTargetBranch).toList(), this.getBranches(credentialsName, projectId), List.of());
		return importantBranchCalculator.getImportantBranchPattern();
	}

	private GitLabClient getGitLabClient(String credentialsName) throws StorageException {
		ExternalCredentialsIndex externalCredentialsIndex = getIndexLayer()
				.openGlobalIndex(ExternalCredentialsIndex.class);
		ExternalCredentials externalCredentials = externalCredentialsIndex.getExternalCredentials(credentialsName);
		// An unknown credentials name ends the request with this StorageException before any
		// GitLab call is made.
		if (externalCredentials == null) {
			throw new StorageException("User not found.");
		}
		// The stored URI and password are the only values the client receives; the username is not
		// needed for API calls.
		return new GitLabClient(externalCredentials.uri, externalCredentials.password, LOGGER);
	}

	/**
	 * Repeats the credential lookup from getGitLabClient because the username is needed for git
	 * access, and getGitLabClient returns only the client.
	 */
	private List<String> getBranches(String credentialsName, String projectId) throws StorageException, ServiceCallException {
		ExternalCredentialsIndex externalCredentialsIndex = getIndexLayer()
				.openGlobalIndex(ExternalCredentialsIndex.class);
		ExternalCredentials externalCredentials = externalCredentialsIndex.getExternalCredentials(credentialsName);
		if (externalCredentials == null) {
			throw new StorageException("User not found.");
		}
		GitLabClient client = new GitLabClient(externalCredentials.uri, externalCredentials.password, LOGGER);
		try {
			// The GitLab API only supplies the project's HTTP clone URL; the branch names
			// themselves come from a git query authenticated with the stored username and
			// password, and they are copied into a new ArrayList.
			return new ArrayList<>(GitBranchRetriever.getGitBranches(client.getProject(projectId).getHttpUriToRepo(), 
					externalCredentials.username,
					externalCredentials.password));
		} catch (RepositoryException e) {
			// Wrapping RepositoryException keeps the endpoints' declared exceptions limited to
			// StorageException and ServiceCallException.
			throw new ServiceCallException(e);
		}
	}
}
