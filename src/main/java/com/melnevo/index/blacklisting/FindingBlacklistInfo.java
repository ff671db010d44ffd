package com.melnevo.index.blacklisting;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The flagging of one finding: its type, the rationale given, the user who flagged it and the time (in ms) at which
 * the flagging took effect. Instances are immutable; a request gives only the rationale and optionally the type, the
 * rest is filled in when the flagging is stored.
 */
public class FindingBlacklistInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of the flagged finding. */
	@JsonProperty("findingId")
	private final @Nullable String findingId;

	/** The type of flagging, {@code null} if not yet chosen. */
	@JsonProperty("type")
	private final @Nullable EFindingBlacklistType type;

	/** The rationale given for the flagging. */
	@JsonProperty("rationale")
	private final @Nullable String rationale;

	/** The name of the user who flagged the finding. */
	@JsonProperty("userName")
	private final @Nullable String userName;

	/** The time at which the flagging took effect. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public FindingBlacklistInfo(@JsonProperty("findingId") String findingId,
			@JsonProperty("type") @Nullable EFindingBlacklistType type, @JsonProperty("rationale") String rationale,
			@JsonProperty("userName") String userName, @JsonProperty("timestamp") long timestamp) {
		// This constructor also serves Jackson. Any field may arrive null except the timestamp,
		// which is 0 when absent.
		this.findingId = findingId;
		this.type = type;
		this.rationale = rationale;
		this.userName = userName;
		this.timestamp = timestamp;
	}

	/** Returns the info with the type set, unless the info already has a type, in which case it is returned as is. */
	public static <T extends FindingBlacklistInfo> FindingBlacklistInfo ensureBlacklistTypeSet(T info,
			EFindingBlacklistType type) {
		// The given type is used only as a default, so a type chosen in the request wins.
		if (info.getType() != null) {
			return info;
		}
		// The result is always a plain FindingBlacklistInfo, even when T is a subclass.
		return new FindingBlacklistInfo(info.getFindingId(), type, info.getRationale(), info.getUserName(),
				info.getTimestamp());
	}

	/** Returns a copy of this info for another finding. */
	public FindingBlacklistInfo cloneWithNewFindingId(String newFindingId) {
		// Only the finding id changes, so user, type and time of the original flagging are kept.
		return new FindingBlacklistInfo(newFindingId, type, rationale, userName, timestamp);
	}

	/** Returns a copy of this info flagged by the user. */
	public FindingBlacklistInfo withUserName(String newUserName) {
		// Instances are immutable, so every change builds a new info. The caller's instance is
		// left as it was.
		return new FindingBlacklistInfo(findingId, type, rationale, newUserName, timestamp);
	}

	/** Returns a copy of this info that took effect at the timestamp. */
	public FindingBlacklistInfo withTimestamp(long newTimestamp) {
		return new FindingBlacklistInfo(findingId, type, rationale, userName, newTimestamp);
	}

	/** Returns the id of the flagged finding. */
	public String getFindingId() {
		return findingId;
	}

	/** Returns the type of flagging, {@code null} if not yet chosen. */
	public @Nullable EFindingBlacklistType getType() {
		return type;
	}

	/** Returns the rationale given for the flagging. */
	public String getRationale() {
		return rationale;
	}

	/** Returns the name of the user who flagged the finding. */
	public String getUserName() {
		return userName;
	}

	/** Returns the time at which the flagging took effect. */
	public long getTimestamp() {
		return timestamp;
	}
}
