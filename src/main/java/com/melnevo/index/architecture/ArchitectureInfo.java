package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** An architecture as the architecture editor sends it as JSON: its components and policies. */
public record ArchitectureInfo(@JsonProperty("components") List<ComponentInfo> components,
		@JsonProperty("policies") List<PolicyInfo> policies) {

	/** Constructor. */
	@JsonCreator
	public ArchitectureInfo {
		// Lists missing from the JSON become empty, so callers can loop without null checks. A
		// component's codeRegexes may still be null.
		components = components == null ? List.of() : components;
		policies = policies == null ? List.of() : policies;
	}

	/** A component with the regular expressions of the uniform paths of its code. */
	public record ComponentInfo(@JsonProperty("name") String name,
			@JsonProperty("codeRegexes") List<String> codeRegexes) {
	}

	/** A policy: whether the source component may depend on the target component. */
	public record PolicyInfo(@JsonProperty("source") String source, @JsonProperty("target") String target,
			@JsonProperty("allowed") boolean allowed) {
	}
}
