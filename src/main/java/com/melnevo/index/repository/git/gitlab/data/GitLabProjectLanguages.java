package com.melnevo.index.repository.git.gitlab.data;

import java.util.Map;

/** The languages of a GitLab project, each with its share of the project's code in percent. */
public class GitLabProjectLanguages {

	private final Map<String, Double> languages;

	/** Constructor. */
	public GitLabProjectLanguages(Map<String, Double> languages) {
		// The map is kept as given and not copied, so later changes to it show through.
		this.languages = languages;
	}

	/** Returns the languages by name with their share in percent. */
	public Map<String, Double> getLanguages() {
		return languages;
	}
}
