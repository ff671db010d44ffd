package com.melnevo.core.runtime.api.scheduling;

/**
 * Why a job was scheduled; shown with the job.
 *
 * @param text the reason in words
 */
public record SchedulingReason(String text) {

	/** Returns the reason with the text. */
	public static SchedulingReason of(String text) {
		// The text is not checked, so null or empty text is kept as given.
		return new SchedulingReason(text);
	}
}
