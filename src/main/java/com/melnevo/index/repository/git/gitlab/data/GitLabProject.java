package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/** A project of a GitLab server as its REST API answers it. */
public class GitLabProject {

	/** The numeric id of the project. */
	@JsonProperty("id")
	private long id;

	/** The name of the project. */
	@JsonProperty("name")
	private String name;

	/** The path of the project with its namespace, e.g. {@code group/project}. */
	@JsonProperty("path_with_namespace")
	private String pathWithNamespace;

	/** The default branch, {@code null} for an empty repository. */
	@JsonProperty("default_branch")
	private @Nullable String defaultBranch;

	/** The URL to clone the repository over HTTP. */
	@JsonProperty("http_url_to_repo")
	private String httpUrlToRepo;

	/** The URL of the project's page. */
	@JsonProperty("web_url")
	private String webUrl;

	/** The token holder's memberships, only answered for a single project. */
	@JsonProperty("permissions")
	private @Nullable Permissions permissions;

	/** Returns the default branch. */
	public @Nullable String getDefaultBranch() {
		return defaultBranch;
	}

	/** Returns the URL to clone the repository over HTTP. */
	@JsonIgnore
	public String getHttpUriToRepo() {
		return httpUrlToRepo;
	}

	/** Returns the higher one of the token holder's project and group access levels. */
	@JsonIgnore
	public EGitLabAccessLevel getAccessLevel() {
		// Starting at 0 makes a project without permissions, as in listings, come out as
		// NO_ACCESS.
		int level = 0;
		if (permissions != null) {
			// Either membership may be absent. With project access 30 and group access 40, the
			// result is MAINTAINER.
			for (Access access : new Access[] { permissions.projectAccess, permissions.groupAccess }) {
				if (access != null) {
					level = Math.max(level, access.accessLevel);
				}
			}
		}
		// Values between GitLab's levels round down to the next defined level.
		return EGitLabAccessLevel.fromLevel(level);
	}

	/** The token holder's memberships in a project and its group. */
	private static class Permissions {

		@JsonProperty("project_access")
		private @Nullable Access projectAccess;

		@JsonProperty("group_access")
		private @Nullable Access groupAccess;
	}

	/** A membership with its access level. */
	private static class Access {

		@JsonProperty("access_level")
		private int accessLevel;
	}
}
