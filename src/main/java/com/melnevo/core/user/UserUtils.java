package com.melnevo.core.user;

import com.melnevo.core.authenticate.SessionIndex;

import org.conqat.engine.persistence.distribution.IMessageBroker;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for users. */
public class UserUtils {

	/** Topic on which the username is published whose sessions were invalidated. */
	private static final String USER_SESSIONS_INVALIDATED_TOPIC = "user-sessions-invalidated";

	private UserUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Logs the user out: removes all sessions of the user and announces this on the broker, so that holders of
	 * session data (e.g. caches) drop it.
	 */
	public static void invalidateUserSession(String username, SessionIndex sessionIndex,
			IMessageBroker messageBroker) throws StorageException {
		// The sessions are removed before the message is sent. If removal fails, nothing is
		// published.
		sessionIndex.removeSessionsOfUser(username);
		messageBroker.publish(USER_SESSIONS_INVALIDATED_TOPIC, username);
	}
}
