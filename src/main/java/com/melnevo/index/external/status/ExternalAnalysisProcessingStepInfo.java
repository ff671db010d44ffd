package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** One step in the processing of an external upload: the state it led to, when, and whether it failed. */
public class ExternalAnalysisProcessingStepInfo implements Serializable {

	/**
	 * Steps are stored inside the full status through Java serialization, so field changes must
	 * stay compatible with this version number.
	 */
	private static final long serialVersionUID = 1L;

	/** The state the step led to. */
	@JsonProperty("status")
	private final EExternalAnalysisProcessingStatus status;

	/** Whether the step failed. */
	@JsonProperty("hasErrors")
	private final boolean hasErrors;

	/** When the step happened (milliseconds since the epoch). */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Whether the step concerns data stored outside the server (e.g. in an external storage backend). */
	@JsonProperty("storedExternally")
	private final boolean storedExternally;

	/** Constructor. */
	public ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus status, boolean hasErrors,
			long timestamp, boolean storedExternally) {
		this.status = status;
		this.hasErrors = hasErrors;
		this.timestamp = timestamp;
		this.storedExternally = storedExternally;
	}

	/** Returns the state the step led to. */
	public EExternalAnalysisProcessingStatus getStatus() {
		return status;
	}

	/** Returns whether the step succeeded. */
	public boolean isSuccessful() {
		// Only the error flag is stored; success is its inverse.
		return !hasErrors;
	}
}
