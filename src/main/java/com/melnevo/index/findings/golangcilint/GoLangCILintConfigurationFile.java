package com.melnevo.index.findings.golangcilint;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/** The configuration file of golangci-lint (JSON): the enabled linters only, with their settings. */
public class GoLangCILintConfigurationFile {

	/** The linters to run. */
	@JsonProperty("linters")
	private final Map<String, Object> linters;

	/** The settings by linter and setting name. */
	@JsonProperty("linters-settings")
	private final Map<String, Map<String, Object>> lintersSettings;

	/** Constructor. */
	public GoLangCILintConfigurationFile(List<String> enabledLinters, Map<String, Map<String, Object>> lintersSettings) {
		// disable-all makes golangci-lint run only the listed linters instead of its default set
		// as well.
		this.linters = Map.of("disable-all", true, "enable", enabledLinters);
		this.lintersSettings = lintersSettings;
	}
}
