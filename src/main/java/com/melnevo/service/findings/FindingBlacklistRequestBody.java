package com.melnevo.service.findings;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Body of a flagging request: the findings and, for flagging, the flagging to give them. */
public class FindingBlacklistRequestBody {

	/**
	 * The ids of the findings to flag or unflag; never null.
	 */
	@JsonProperty("findingIds")
	private final List<String> findingIds;

	/** The flagging (rationale, optionally type) to give the findings; may be absent for unflagging. */
	@JsonProperty("blacklistInfo")
	private final @Nullable FindingBlacklistInfo blacklistInfo;

	/** Constructor. */
	@JsonCreator
	public FindingBlacklistRequestBody(@JsonProperty("findingIds") List<String> findingIds,
			@JsonProperty("blacklistInfo") @Nullable FindingBlacklistInfo blacklistInfo) {
		// A body without the field yields an empty list instead of null. A given list is copied,
		// so later changes to the caller's list do not reach this body.
		this.findingIds = findingIds == null ? List.of() : new ArrayList<>(findingIds);
		this.blacklistInfo = blacklistInfo;
	}

	/** Returns the ids of the findings. */
	public List<String> getFindingIds() {
		return findingIds;
	}

	/** Returns the flagging to give the findings, if present. */
	public @Nullable FindingBlacklistInfo getBlacklistInfo() {
		return blacklistInfo;
	}
}
