package com.melnevo.index.repository.git.github;

/**
 * The kinds of check runs the server posts on a GitHub commit. Each kind's run is named
 * {@code "<context> | <readable name>"}.
 */
public enum ECheckRunType {

	/** The run that reports the analysis result (the findings) of the commit. */
	ANALYSIS("Analysis", "Melnevo analysis results");

	/** The name shown for runs of this kind. */
	private final String readableName;

	/** The summary of a run of this kind that has no other summary. */
	private final String defaultSummary;

	/**
	 * The readable name is the second part of a run's name, so ANALYSIS yields "<context> |
	 * Analysis".
	 */
	ECheckRunType(String readableName, String defaultSummary) {
		this.readableName = readableName;
		this.defaultSummary = defaultSummary;
	}

	/** Returns the name shown for runs of this kind. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns the summary of a run of this kind that has no other summary. */
	public String getDefaultSummary() {
		return defaultSummary;
	}
}
