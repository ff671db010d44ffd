package com.melnevo.index.external.status;

/** The processing states of an external upload. */
public enum EExternalAnalysisProcessingStatus {

	/** The upload is found and waits for processing. */
	QUEUED,

	/** The upload is processed. */
	PROCESSED,

	/** Processing the upload failed. */
	FAILED,

	/** The upload is being deleted. */
	DELETING
}
