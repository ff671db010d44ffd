package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.repository.git.gitlab.data.EGitLabAccessLevel;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;
import com.melnevo.index.repository.git.gitlab.data.GitLabProjectLanguages;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Client of a GitLab server's REST API (v4), authenticated with a personal or project access token. The server URL is
 * the one of the external credentials, e.g. {@code https://gitlab.example.com}.
 */
public class GitLabClient {

	/** Number of entries asked for per page of a list. */
	private static final int PAGE_SIZE = 100;

	private final IGitLabApi api;

	/** Constructor. */
	public GitLabClient(String serverUrl, String token, Logger logger) {
		String baseUrl = StringUtils.ensureEndsWith(serverUrl, "/");
		api = Retrofit.builder(baseUrl + "api/v4/").withInteractionLogger(logger).withBearerAuthentication(token)
				.create(IGitLabApi.class);
	}

	/** Lists the projects in which the token holder has at least reporter access, from all pages. */
	public List<GitLabProject> listProjectsUserHasReporterAccessTo() throws ServiceCallException {
		List<GitLabProject> projects = new ArrayList<>();
		for (int page = 1;; page++) {
			// REPORTER's numeric value, 20, is sent as min_access_level, so projects where the
			// token holder is only a guest are left out.
			List<GitLabProject> pageProjects = api.listProjects(EGitLabAccessLevel.REPORTER.getLevel(), PAGE_SIZE,
					page);
			projects.addAll(pageProjects);
			// A page shorter than PAGE_SIZE is the last one. An exact multiple of 100 costs one
			// extra request for an empty page.
			if (pageProjects.size() < PAGE_SIZE) {
				return projects;
			}
		}
	}

	/** Returns the project with the id (numeric or path with namespace). */
	public GitLabProject getProject(String projectId) throws ServiceCallException {
		return api.getProject(projectId);
	}

	/** Returns the languages of the project. */
	public GitLabProjectLanguages getLanguagesForProject(String projectId) throws ServiceCallException {
		return new GitLabProjectLanguages(api.getLanguages(projectId));
	}

	/**
	 * Returns the token holder's access level in the project: the higher one of the project membership and the
	 * membership of its group.
	 */
	public EGitLabAccessLevel getProjectAccessLevel(String projectId) throws ServiceCallException {
		// Only the single-project call answers the permissions, so the level is read from
		// getProject, not from the listing.
		return api.getProject(projectId).getAccessLevel();
	}

	/** Lists the open merge requests of the project, from all pages. */
	public List<GitLabMergeRequest> listOpenMergeRequests(String projectId) throws ServiceCallException {
		List<GitLabMergeRequest> mergeRequests = new ArrayList<>();
		for (int page = 1;; page++) {
			// "opened" is GitLab's name for the open state, as the state values of
			// GitLabMergeRequest show.
			List<GitLabMergeRequest> pageMergeRequests = api.listMergeRequests(projectId, "opened", PAGE_SIZE, page);
			mergeRequests.addAll(pageMergeRequests);
			if (pageMergeRequests.size() < PAGE_SIZE) {
				return mergeRequests;
			}
		}
	}
}
