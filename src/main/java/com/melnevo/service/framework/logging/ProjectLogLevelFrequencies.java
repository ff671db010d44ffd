package com.melnevo.service.framework.logging;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogIndexBase.EIndexLogLevel;

import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.lib.commons.assertion.CCSMAssert;

/**
 * Encoding for project-specific frequency counts for ERROR, WARN, INFO, FATAL
 * logs. Supports the merging of two frequencies, i.e. (ERROR, WARN, INFO, FATAL
 * log counts) for the same project.
 */
public class ProjectLogLevelFrequencies {

	@JsonProperty("project")
	public final PublicProjectId project;

	@JsonProperty("info")
	public final int info;

	@JsonProperty("warn")
	public final int warn;

	@JsonProperty("error")
	public final int error;

	@JsonProperty("fatal")
	public final int fatal;

	/**
	 * Creates a new frequencies instance for the given project, where the
	 * frequencies array is expected to be indexed by the ordinals of
	 * {@link EIndexLogLevel}.
	 */
	public ProjectLogLevelFrequencies(PublicProjectId project, int[] frequencies) {
		this.project = project;
		// The array must be at least as long as the largest ordinal read here. Any DEBUG slot in
		// it is ignored.
		this.info = frequencies[EIndexLogLevel.INFO.ordinal()];
		this.warn = frequencies[EIndexLogLevel.WARN.ordinal()];
		this.error = frequencies[EIndexLogLevel.ERROR.ordinal()];
		this.fatal = frequencies[EIndexLogLevel.FATAL.ordinal()];
	}

	private ProjectLogLevelFrequencies(PublicProjectId project,
			int info,
			int warn,
			int error,
			int fatal) {
		this.project = project;
		this.info = info;
		this.warn = warn;
		this.error = error;
		this.fatal = fatal;
	}

	/** Merges the given two frequencies into a single one with the same project */
	public static ProjectLogLevelFrequencies merge(ProjectLogLevelFrequencies frequency1,
			ProjectLogLevelFrequencies frequency2) {
		// Merging counts from different projects is rejected, because the result carries only the
		// first project's id.
		CCSMAssert.isTrue(frequency1.project.equals(frequency2.project), "Frequencies must match!");
		// The counts are added as plain ints, so very large totals wrap around silently.
		return new ProjectLogLevelFrequencies(
				frequency1.project,
				frequency1.info + frequency2.info,
				frequency1.warn + frequency2.warn,
				frequency1.error + frequency2.error,
				frequency1.fatal + frequency2.fatal);
	}
}
