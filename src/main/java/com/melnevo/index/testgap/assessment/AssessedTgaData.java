package com.melnevo.index.testgap.assessment;

import com.melnevo.wia.MelnevoIssueId;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodLocation;

import java.util.Comparator;
import java.util.List;

/** The methods of a test gap request with their assessment, of the request's {@link ETgaAssessmentType}. */
public class AssessedTgaData {

	/** The assessed methods. */
	private final List<AssessedMethodData> methods;

	/** Constructor. */
	public AssessedTgaData(List<AssessedMethodData> methods) {
		// The list is kept as given, without copying.
		this.methods = methods;
	}

	/** Returns the assessed methods. */
	public List<AssessedMethodData> getMethods() {
		return methods;
	}

	/**
	 * Returns the methods, without those in the gray state (unchanged since the baseline) if {@code excludeGray} is
	 * set.
	 */
	public List<AssessedMethodData> filterByGrayState(boolean excludeGray) {
		if (!excludeGray) {
			// Returns the same list instance, not a copy.
			return methods;
		}
		// Gray is judged by the churn state whatever the request's type, so it means no change
		// after the baseline.
		return methods.stream().filter(method -> method.getAssessment()
				.getStateForAssessmentType(ETgaAssessmentType.CHURN) != ETestGapState.UNCHANGED).toList();
	}

	/**
	 * Returns the changed methods: those whose state is an untested addition or change, and if not
	 * {@code onlyTestGaps} also the tested ones.
	 */
	public List<AssessedMethodData> getChangedMethods(boolean onlyTestGaps) {
		// Uses the request's type: for EXECUTION_ONLY the states are EXECUTED or NOT_EXECUTED,
		// which the default drops, so no method is returned; for CHURN every changed method counts
		// as untested.
		return methods.stream().filter(method -> switch (method.getTestGapState()) {
			case UNTESTED_ADDITION, UNTESTED_CHANGE -> true;
			case TESTED_ADDITION, TESTED_CHANGE -> !onlyTestGaps;
			default -> false;
		}).toList();
	}

	/** A method with its assessment. */
	public static class AssessedMethodData {

		/** Orders methods by the uniform path of their file. */
		public static final Comparator<AssessedMethodData> UNIFORM_PATH_COMPARATOR = Comparator
				.comparing(method -> method.getLocation().getUniformPath().toString());

		/** Orders methods by name. */
		public static final Comparator<AssessedMethodData> METHOD_NAME_COMPARATOR = Comparator
				.comparing(AssessedMethodData::getMethodName);

		/** The method. */
		private final MethodInfo method;

		/** When tests last executed the method (0 if never). */
		private final long lastTestTimestamp;

		/** The assessment of the method. */
		private final TgaMethodAssessment assessment;

		/** The assessment type of the request. */
		private final ETgaAssessmentType assessmentType;

		/** The issue whose id the message of the method's last change names, or {@code null}. */
		private final MelnevoIssueId lastChangedInIssueId;

		/** Constructor. */
		public AssessedMethodData(MethodInfo method, long baselineTimestamp, long lastTestTimestamp,
				ETgaAssessmentType assessmentType, MelnevoIssueId lastChangedInIssueId) {
			// The issue id is passed in already resolved; this class does no lookup.
			this.method = method;
			this.lastChangedInIssueId = lastChangedInIssueId;
			this.lastTestTimestamp = lastTestTimestamp;
			// All three states are computed up front from the baseline and last test timestamp, so
			// the assessment type only picks one.
			this.assessment = new TgaMethodAssessment(method, baselineTimestamp, lastTestTimestamp);
			this.assessmentType = assessmentType;
		}

		/** Returns the location of the method. */
		public MethodLocation getLocation() {
			return method.getLocation();
		}

		/** Returns the name of the method. */
		public String getMethodName() {
			return method.getMethodName();
		}

		/** Returns the timestamp of the method's last change. */
		public long getLastChangeTimestamp() {
			// The last change is the commit of the method's last info update.
			return method.getLastInfoUpdateCommit().getTimestamp();
		}

		/** Returns the issue in whose context the method last changed, or {@code null}. */
		public MelnevoIssueId getLastChangedInIssueId() {
			return lastChangedInIssueId;
		}

		/** Returns when tests last executed the method (0 if never). */
		public long getLastTestTimestamp() {
			return lastTestTimestamp;
		}

		/** Returns the assessment of the method. */
		public TgaMethodAssessment getAssessment() {
			return assessment;
		}

		/** Returns the state of the method for the request's assessment type. */
		public ETestGapState getTestGapState() {
			return assessment.getStateForAssessmentType(assessmentType);
		}
	}
}
