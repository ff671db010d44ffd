package com.melnevo.service.portfolio;

import com.melnevo.index.findings.calculation.FindingDeltaCount;
import com.melnevo.index.portfolio.EQualityGoal;
import com.melnevo.index.portfolio.EQualityGoalAssessment;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.conqat.engine.persistence.store.StorageException;

/**
 * The assessment of a findings-based quality goal from the findings the goal counted in its time range. A goal that
 * is not set cannot be assessed.
 */
public class FindingsQualityGoalAssessment extends PortfolioQualityGoalAssessment<PortfolioFindingsQualityGoal> {

	/** Whether the goal is met, set by {@link #runAssessment()}. */
	@JsonIgnore
	private boolean goalMet;

	/** Constructor; the goal's findings must have been calculated. */
	public FindingsQualityGoalAssessment(PortfolioFindingsQualityGoal qualityGoal) throws StorageException {
		super(qualityGoal);
	}

	@Override
	protected void runAssessment() {
		FindingDeltaCount delta = qualityGoal.getFindingDeltaCount();
		int endFindings = qualityGoal.getNumberOfEndFindings();
		// The switch has no default branch, so adding an EQualityGoal constant breaks compilation
		// until it is handled here.
		goalMet = switch (qualityGoal.getType()) {
			case NOT_SET -> false;
			// Any added finding fails PRESERVE, however many findings were removed.
			case PRESERVE -> delta.getAddedCount() == 0;
			// For example, 3 removed and 2 added meets IMPROVE, while 2 removed and 2 added does
			// not, unless no findings remain at the end.
			case IMPROVE -> endFindings == 0 || delta.getRemovedCount() > delta.getAddedCount();
			case PERFECT -> endFindings == 0;
		};
	}

	@Override
	protected boolean isGoalMet() {
		return goalMet;
	}

	@Override
	protected EQualityGoalAssessment determineAssessmentResult() throws StorageException {
		// NOT_SET answers UNKNOWN here, before the base class looks at goalMet, which is always
		// false for that type.
		if (qualityGoal.getType() == EQualityGoal.NOT_SET) {
			return EQualityGoalAssessment.UNKNOWN;
		}
		return super.determineAssessmentResult();
	}
}
