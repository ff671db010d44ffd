package com.melnevo.core.authenticate;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

/** The login sessions of the users: the username by session id (the value of the session cookie). */
@Index(name = SessionIndex.NAME, valueClasses = String.class)
public class SessionIndex implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "sessions";

	private final ValueIndex<String> usernames;

	/** Constructor. */
	public SessionIndex(IStore store) {
		usernames = ValueIndex.forSerializable(store);
	}

	/** Returns the user of the session, empty for an unknown (e.g. ended) session. */
	public Optional<String> getUsername(String sessionId) throws StorageException {
		return Optional.ofNullable(usernames.getValue(sessionId));
	}

	/** Opens the session of the user. */
	public void addSession(String sessionId, String username) throws StorageException {
		usernames.setValue(sessionId, username);
	}

	/** Ends all sessions of the user. */
	public void removeSessionsOfUser(String username) throws StorageException {
		// Every session id starts with the empty prefix, so this reads all sessions of all users.
		// Its cost grows with the total number of sessions.
		PairList<String, String> sessions = usernames.getEntriesStartingWith("");
		List<String> sessionIds = new ArrayList<>();
		for (int i = 0; i < sessions.size(); i++) {
			// Only an exact, case-sensitive match of the user name ends a session.
			if (sessions.getSecond(i).equals(username)) {
				sessionIds.add(sessions.getFirst(i));
			}
		}
		usernames.removeValues(sessionIds);
	}
}
