package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** The status of an external upload of one partition as lists of uploads show it. */
public class ExternalAnalysisShortStatusInfo implements Serializable {

	/**
	 * Stored per partition and commit through Java serialization, so field changes must stay
	 * compatible with this version number.
	 */
	private static final long serialVersionUID = 1L;

	/** Whether processing failed. */
	@JsonProperty("hasErrors")
	private final boolean hasErrors;

	/** The message of the status (e.g. the failure, or the reports read). */
	@JsonProperty("message")
	private final String message;

	/** The processing state. */
	@JsonProperty("status")
	private final EExternalAnalysisProcessingStatus status;

	/** Whether the commit is an upload (rather than a commit of code). */
	@JsonProperty("upload")
	private final boolean upload;

	/** When the upload was made, or {@code null} if unknown. */
	@JsonProperty("uploadTimestamp")
	private final Long uploadTimestamp;

	/** Whether the uploaded data lies in an external storage backend. */
	@JsonProperty("storedExternally")
	private final boolean storedExternally;

	/** Constructor. */
	public ExternalAnalysisShortStatusInfo(boolean hasErrors, String message, EExternalAnalysisProcessingStatus status,
			boolean upload, Long uploadTimestamp, boolean storedExternally) {
		// The same instance may be stored under several partition keys of one commit, so it holds
		// no partition of its own.
		this.hasErrors = hasErrors;
		this.message = message;
		this.status = status;
		this.upload = upload;
		this.uploadTimestamp = uploadTimestamp;
		this.storedExternally = storedExternally;
	}

	/** Returns whether processing failed. */
	public boolean hasErrors() {
		return hasErrors;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the processing state. */
	public EExternalAnalysisProcessingStatus getStatus() {
		return status;
	}

	/** Returns whether the commit is an upload. */
	public boolean isUpload() {
		return upload;
	}

	/** Returns when the upload was made, or {@code null}. */
	public Long getUploadTimestamp() {
		// Boxed so that an unknown time stays null; callers must check it before unboxing.
		return uploadTimestamp;
	}

	/** Returns whether the uploaded data lies in an external storage backend. */
	public boolean isStoredExternally() {
		return storedExternally;
	}
}
