package com.melnevo.service.project.project_creation_wizard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** A language of a repository on a Git platform with its share of the repository's code, for the project wizard. */
public class ProjectLanguage {

	/** The platform's name of the language. */
	@JsonProperty("name")
	private final String name;

	/** The share of the repository's code in percent. */
	@JsonProperty("percentage")
	private final double percentage;

	private ProjectLanguage(String name, double percentage) {
		this.name = name;
		this.percentage = percentage;
	}

	/** Converts GitHub's languages with their bytes of code to shares in percent, largest share first. */
	public static List<ProjectLanguage> fromGitHub(Map<String, Long> languages) {
		// The total is a double, so the division below is floating point. For 3 of 8 bytes,
		// 3*10000/8 = 3750, which is rounded and divided by 100 to give 37.5, at most two
		// decimals. If all counts are zero, every share comes out as 0.0.
		double total = languages.values().stream().mapToLong(Long::longValue).sum();
		return fromGitLab(languages.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
				entry -> Math.round(entry.getValue() * 10000 / total) / 100.0)));
	}

	/** Converts GitLab's languages with their share in percent, largest share first. */
	public static List<ProjectLanguage> fromGitLab(Map<String, Double> languages) {
		// The sort is stable, so equal shares keep the iteration order of the given map.
		return languages.entrySet().stream().map(entry -> new ProjectLanguage(entry.getKey(), entry.getValue()))
				.sorted(Comparator.comparingDouble((ProjectLanguage language) -> language.percentage).reversed())
				.toList();
	}
}
