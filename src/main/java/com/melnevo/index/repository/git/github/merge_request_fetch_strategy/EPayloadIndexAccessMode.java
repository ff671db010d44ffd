package com.melnevo.index.repository.git.github.merge_request_fetch_strategy;

/** Whether merge request data is read from the stored webhook payloads instead of from GitHub. */
public enum EPayloadIndexAccessMode {

	/** Merge request data is always read from GitHub. */
	DISABLED,

	/** Pull requests are read from the stored webhook payloads where present, else from GitHub. */
	ENABLED
}
