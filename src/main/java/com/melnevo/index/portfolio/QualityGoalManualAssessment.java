package com.melnevo.index.portfolio;

import java.io.Serializable;
import java.util.Objects;

import org.conqat.lib.commons.js_export.ExportToTypeScript;
import org.conqat.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An assessment of a portfolio entry's quality goal made by hand, with its rationale. Once selected, it is shown
 * alongside the calculated assessment. Equal assessments are interchangeable.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class QualityGoalManualAssessment implements Serializable {

	/**
	 * Instances are stored Java-serialized in the index and in backups. Stored values only read
	 * back while this version matches.
	 */
	private static final long serialVersionUID = 1L;

	/** The assessment made. */
	@JsonProperty("assessment")
	private final EQualityGoalAssessment assessment;

	/** Why the assessment was made. */
	@JsonProperty("rationale")
	private final String rationale;

	/** Constructor. */
	@JsonCreator
	public QualityGoalManualAssessment(@JsonProperty("assessment") EQualityGoalAssessment assessment,
			@JsonProperty("rationale") String rationale) {
		// A missing assessment fails at construction, also when read from JSON.
		this.assessment = Objects.requireNonNull(assessment, "assessment");
		// A null rationale becomes empty, so equals and hashCode never see null and a missing
		// rationale equals an empty one.
		this.rationale = Objects.requireNonNullElse(rationale, "");
	}

	@Override
	public boolean equals(Object other) {
		// The enum is compared by identity. Two assessments with the same outcome and rationale
		// are equal.
		return other instanceof QualityGoalManualAssessment manualAssessment
				&& assessment == manualAssessment.assessment && rationale.equals(manualAssessment.rationale);
	}

	@Override
	public int hashCode() {
		return Objects.hash(assessment, rationale);
	}
}
