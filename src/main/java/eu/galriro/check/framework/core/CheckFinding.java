package eu.galriro.check.framework.core;

import java.util.Map;

import org.conqat.engine.commons.findings.location.ElementLocation;
import org.conqat.engine.commons.findings.location.TextRegionLocation;

/**
 * A finding that a check stored.
 *
 * @param checkId the {@link Check#id()} of the check
 * @param message the message of the finding
 * @param location where the finding is: a {@link TextRegionLocation} or, for findings on a whole file, an
 *            {@link ElementLocation}
 * @param properties the finding's properties by name, in the order they were added
 */
public record CheckFinding(String checkId, String message, ElementLocation location, Map<String, Object> properties) {

	/** Returns the uniform path of the file of the finding. */
	public String getUniformPath() {
		return location.getUniformPath();
	}

	/** Returns the 1-based first line of the finding, or -1 for a finding on a whole file. */
	public int getStartLine() {
		// Any location that is not a TextRegionLocation counts as the whole file, so all four
		// getters return -1 together.
		return location instanceof TextRegionLocation region ? region.getRawStartLine() : -1;
	}

	/** Returns the 1-based last line (inclusive) of the finding, or -1 for a finding on a whole file. */
	public int getEndLine() {
		return location instanceof TextRegionLocation region ? region.getRawEndLine() : -1;
	}

	/** Returns the 0-based offset of the first character of the finding, or -1 for a finding on a whole file. */
	public int getStartOffset() {
		return location instanceof TextRegionLocation region ? region.getRawStartOffset() : -1;
	}

	/**
	 * Returns the 0-based offset of the last character (inclusive) of the finding, or -1 for a finding on a whole
	 * file.
	 */
	public int getEndOffset() {
		return location instanceof TextRegionLocation region ? region.getRawEndOffset() : -1;
	}
}
