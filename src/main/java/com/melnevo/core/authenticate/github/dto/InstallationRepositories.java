package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** A page of the repositories an installation reaches, as GitHub answers it. */
public class InstallationRepositories {

	/** The number of repositories on all pages. */
	@JsonProperty("total_count")
	private int totalCount;

	/** The repositories of the page. */
	@JsonProperty("repositories")
	private List<InstallationRepository> repositories;

	/** Constructor. */
	public InstallationRepositories(int totalCount, List<InstallationRepository> repositories) {
		this.totalCount = totalCount;
		// The list is kept as given, not copied, and the getter returns that same list.
		this.repositories = repositories;
	}

	/** Constructor for deserialization. */
	private InstallationRepositories() {
		// Jackson uses this constructor. Fields absent from the answer stay 0 and an immutable
		// empty list.
		this(0, List.of());
	}

	/** Returns the number of repositories on all pages. */
	public int getTotalCount() {
		return totalCount;
	}

	/** Returns the repositories. */
	public List<InstallationRepository> getRepositories() {
		return repositories;
	}
}
