package com.melnevo.service.findings;

/** Whether a flagging request flags or unflags findings. */
public enum EFindingBlacklistOperation {

	/** Flags the findings. */
	ADD,

	/** Removes the flagging of the findings. */
	REMOVE
}
