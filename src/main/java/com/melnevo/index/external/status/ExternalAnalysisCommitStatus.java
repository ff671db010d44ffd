package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.conqat.engine.index.shared.CommitDescriptor;

/** The status of an external upload commit in a partition, as the status routes list it. */
public class ExternalAnalysisCommitStatus {

	/** The upload commit. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** Whether processing failed. */
	@JsonProperty("hasErrors")
	private final boolean hasErrors;

	/** The message of the status. */
	@JsonProperty("message")
	private final String message;

	/** The processing state. */
	@JsonProperty("status")
	private final EExternalAnalysisProcessingStatus status;

	/** Whether the commit is an upload. */
	@JsonProperty("upload")
	private final boolean upload;

	/** When the upload was made, or {@code null}. */
	@JsonProperty("uploadTimestamp")
	private final Long uploadTimestamp;

	/** Whether the uploaded data lies in an external storage backend. */
	@JsonProperty("storedExternally")
	private final boolean storedExternally;

	/** Constructor. */
	public ExternalAnalysisCommitStatus(CommitDescriptor commit, boolean hasErrors, String message,
			EExternalAnalysisProcessingStatus status, boolean upload, Long uploadTimestamp, boolean storedExternally) {
		// The fields are read only through their Jackson annotations; the class has no getters.
		this.commit = commit;
		this.hasErrors = hasErrors;
		this.message = message;
		this.status = status;
		this.upload = upload;
		this.uploadTimestamp = uploadTimestamp;
		this.storedExternally = storedExternally;
	}

	/** Constructor taking the stored status of the commit. */
	public ExternalAnalysisCommitStatus(CommitDescriptor commit, ExternalAnalysisShortStatusInfo status) {
		// Copies every field of the stored short status unchanged. hasErrors and status are taken
		// as stored, not derived from each other. A null status throws before any field is set.
		this(commit, status.hasErrors(), status.getMessage(), status.getStatus(), status.isUpload(),
				status.getUploadTimestamp(), status.isStoredExternally());
	}
}
