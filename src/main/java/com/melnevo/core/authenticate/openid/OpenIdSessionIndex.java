package com.melnevo.core.authenticate.openid;

import java.io.Serializable;
import java.util.Optional;
import java.util.function.Predicate;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Links the users logged in through an OpenID Connect provider to the subject and session id (claims {@code sub} and
 * {@code sid}) of their last login, so that a back-channel logout of the provider, which names these, finds the user.
 */
@Index(name = OpenIdSessionIndex.NAME, valueClasses = OpenIdSessionIndex.LoginData.class)
public class OpenIdSessionIndex implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "openid-sessions";

	/** The login data by username. */
	private final ValueIndex<LoginData> loginData;

	/** Constructor. */
	public OpenIdSessionIndex(IStore store) {
		loginData = ValueIndex.forSerializable(store);
	}

	/** Stores the data of the user's login, replacing that of an earlier one. */
	public void storeLoginDataForUser(String username, LoginData data) throws StorageException {
		// Keyed by username, so only a user's last login can be found. A session id from an
		// earlier login no longer matches.
		loginData.setValue(username, data);
	}

	/** Returns the user whose last login had the subject. */
	public Optional<String> getUserForSub(String sub) throws StorageException {
		return findUser(data -> sub.equals(data.sub));
	}

	/** Returns the user whose last login had the provider's session id. */
	public Optional<String> getUserForSid(String sid) throws StorageException {
		// Entries stored without a session id never match, and sid must not be null.
		return findUser(data -> sid.equals(data.sid));
	}

	/** Removes the login data of the user. */
	public void removeDataByUsername(String username) throws StorageException {
		loginData.removeValue(username);
	}

	private Optional<String> findUser(Predicate<LoginData> matches) throws StorageException {
		// The empty prefix selects every entry, so each lookup scans all users.
		PairList<String, LoginData> entries = loginData.getEntriesStartingWith("");
		for (int i = 0; i < entries.size(); i++) {
			// The first match in store order wins. The provider name is not compared, so users of
			// two providers with the same subject can be confused.
			if (matches.test(entries.getSecond(i))) {
				return Optional.of(entries.getFirst(i));
			}
		}
		return Optional.empty();
	}

	/**
	 * The data of a login: subject and session id ({@code null} if the provider sent none) of the id token, the id
	 * token itself and the name of the configured provider (server) used.
	 */
	public static class LoginData implements Serializable {

		/**
		 * Login data is stored serialized, and a fixed id keeps stored entries readable.
		 */
		private static final long serialVersionUID = 1L;

		private final String sub;

		private final @Nullable String sid;

		private final String idToken;

		private final String authenticatorName;

		/** Constructor. */
		public LoginData(String sub, @Nullable String sid, String idToken, String authenticatorName) {
			this.sub = sub;
			this.sid = sid;
			this.idToken = idToken;
			this.authenticatorName = authenticatorName;
		}
	}
}
