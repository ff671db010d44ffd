/*
 * Base for portfolio assessments. The constructor stores the goal and immediately runs the
 * subclass's runAssessment, then sets the assessment result and reads the entry's selected manual
 * assessment from the project's PortfolioManualAssessmentIndex. Because this happens inside the
 * base constructor, subclass fields are not yet initialized when runAssessment and isGoalMet are
 * called.
 */
package com.melnevo.service.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.portfolio.EQualityGoalAssessment;
import com.melnevo.index.portfolio.PortfolioManualAssessmentIndex;
import com.melnevo.index.portfolio.QualityGoalManualAssessment;

import org.conqat.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Base class for all quality goal assessments in the portfolio.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = PortfolioQualityGoalAssessment.class)
@JsonSubTypes(@JsonSubTypes.Type(value = FindingsQualityGoalAssessment.class))
public abstract class PortfolioQualityGoalAssessment<GOAL extends PortfolioQualityGoalBase> {

	@JsonProperty
	protected GOAL qualityGoal;

	@JsonProperty
	protected EQualityGoalAssessment assessment;

	@JsonProperty
	protected @Nullable QualityGoalManualAssessment manualAssessment;

	protected PortfolioQualityGoalAssessment(GOAL qualityGoal) throws StorageException {
		this.qualityGoal = qualityGoal;
		assessQualityGoal();
	}

	private void assessQualityGoal() throws StorageException {
		runAssessment();
		this.assessment = determineAssessmentResult();
		this.manualAssessment = retrieveSelectedManualAssessment();
	}

	protected abstract void runAssessment();

	protected abstract boolean isGoalMet();

	/**
	 * A goal that cannot be assessed yields UNKNOWN without calling isGoalMet; otherwise the
	 * boolean maps to met or not met.
	 */
	protected EQualityGoalAssessment determineAssessmentResult() throws StorageException {
		if (!qualityGoal.canBeAssessed()) {
			return EQualityGoalAssessment.UNKNOWN;
		}

		return isGoalMet() ? EQualityGoalAssessment.CRITERIA_MET : EQualityGoalAssessment.CRITERIA_NOT_MET;
	}

	private @Nullable QualityGoalManualAssessment retrieveSelectedManualAssessment() throws StorageException {
		PortfolioManualAssessmentIndex manualAssessmentsIndex = qualityGoal.getProjectStorageSystem()
				.openProjectIndex(PortfolioManualAssessmentIndex.class, null);
		// Looks up the selection by the goal's entry UUID; the field is null when the index
		// returns no selection.
		return manualAssessmentsIndex.getSelectedManualAssessment(qualityGoal.getEntryId());
	}

}
