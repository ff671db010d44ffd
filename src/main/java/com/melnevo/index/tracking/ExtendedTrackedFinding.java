package com.melnevo.index.tracking;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.conqat.engine.index.shared.TrackedFinding;

/** A tracked finding together with its flagging, as reported to clients. */
public class ExtendedTrackedFinding {

	/**
	 * The JSON names come from these annotations, so renaming a field keeps the client format
	 * while changing a name here changes it.
	 */
	@JsonProperty("finding")
	private final TrackedFinding finding;

	/** The flagging of the finding, {@code null} if it is not flagged. */
	@JsonProperty("blacklistInfo")
	private final @Nullable FindingBlacklistInfo blacklistInfo;

	/** Constructor. */
	public ExtendedTrackedFinding(TrackedFinding finding, @Nullable FindingBlacklistInfo blacklistInfo) {
		this.finding = finding;
		this.blacklistInfo = blacklistInfo;
	}

	/** Returns the finding. */
	public TrackedFinding getFinding() {
		return finding;
	}

	/** Returns the flagging of the finding, {@code null} if it is not flagged. */
	public @Nullable FindingBlacklistInfo getBlacklistInfo() {
		return blacklistInfo;
	}
}
