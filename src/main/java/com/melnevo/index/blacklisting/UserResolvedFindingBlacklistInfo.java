package com.melnevo.index.blacklisting;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.User;
import com.melnevo.index.user.UserAliasLookup;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.conqat.engine.persistence.store.StorageException;

/** A flagging together with the kind of change and the user who flagged, resolved from the user name. */
public class UserResolvedFindingBlacklistInfo {

	@JsonProperty("info")
	private final FindingBlacklistInfo info;

	@JsonProperty("updateType")
	private final EFindingBlacklistUpdateType updateType;

	/** The user who flagged, {@code null} if the name does not resolve to a known user. */
	@JsonProperty("user")
	private final @Nullable User user;

	/** Constructor; resolves the user name of the info through the lookup. */
	public UserResolvedFindingBlacklistInfo(FindingBlacklistInfo info, EFindingBlacklistUpdateType updateType,
			UserAliasLookup userAliasLookup) throws StorageException {
		this.info = info;
		this.updateType = updateType;
		// A missing user name skips the lookup, and a name the lookup cannot resolve also gives
		// null. So user is null in both cases, and JSON readers must allow it.
		this.user = info.getUserName() == null ? null : userAliasLookup.resolveUser(info.getUserName()).orElse(null);
	}

	/** Returns the flagging. */
	public FindingBlacklistInfo getInfo() {
		return info;
	}
}
