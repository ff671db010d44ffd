package com.melnevo.index.user;

import java.util.Optional;

import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;

import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

/**
 * Resolves the names under which users appear in other systems (e.g. the account that triggered an AI review or
 * changed a review status) to the users of the server. Users are known under their username; a name without a
 * stored user does not resolve (e.g. a deleted user).
 */
public class UserAliasLookup {

	private final UserIndex userIndex;

	private UserAliasLookup(UserIndex userIndex) {
		this.userIndex = userIndex;
	}

	/** Creates a lookup over the users stored in the global storage system. */
	public static UserAliasLookup createInstance(GlobalStorageSystem globalStorageSystem) throws StorageException {
		// The index is opened once here and reused by every lookup of this instance.
		return new UserAliasLookup(globalStorageSystem.openGlobalIndex(UserIndex.class));
	}

	/** Returns the user known under the name, if any. */
	public Optional<User> resolveUser(String alias) throws StorageException {
		// A null from the index, as for a name without a stored user, becomes an empty Optional
		// instead of an error.
		return Optional.ofNullable(userIndex.getUser(alias));
	}
}
