package com.melnevo.index.blacklisting;

/** Whether a flagging change adds a finding to the blacklist or removes it. */
public enum EFindingBlacklistUpdateType {

	/** The finding is flagged. */
	ADD,

	/** The flagging of the finding is removed. */
	REMOVE
}
