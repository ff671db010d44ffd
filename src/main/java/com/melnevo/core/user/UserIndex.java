package com.melnevo.core.user;

import org.conqat.engine.persistence.distribution.IMessageBroker;
import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/** Stores the users by username. */
@Index(name = UserIndex.NAME, valueClasses = User.class)
public class UserIndex implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "users";

	/** Topic on which the username of a stored (created or changed) user is published. */
	private static final String USER_CHANGED_TOPIC = "user-changed";

	/** Authenticator name of temporary users, which are not stored. */
	private static final String TEMPORARY_USER_AUTHENTICATOR = "Temporary";

	private final ValueIndex<User> users;

	/** Constructor. */
	public UserIndex(IStore store) {
		users = ValueIndex.forSerializable(store);
	}

	/** Returns the user with the username, or {@code null} if there is none. */
	public @Nullable User getUser(String username) throws StorageException {
		return users.getValue(username);
	}

	/**
	 * Returns the user with the username or, if there is none (e.g. it was deleted), a temporary user with that
	 * username and empty details that is not stored.
	 */
	public User getUserOrTemporaryUser(String username) throws StorageException {
		User user = getUser(username);
		if (user == null) {
			// This user is never stored. The empty strings give an empty mail address, as
			// getEmailAddress promises.
			return new User(username, "", "", "", TEMPORARY_USER_AUTHENTICATOR);
		}
		return user;
	}

	/** Stores the user, replacing the one with the same username, and announces the change on the broker. */
	public void setUser(User user, IMessageBroker messageBroker) throws StorageException {
		// The user is stored before the change is published, so a listener reading it on the
		// message can find the new value. If storing fails, nothing is published.
		users.setValue(user.getUsername(), user);
		messageBroker.publish(USER_CHANGED_TOPIC, user.getUsername());
	}
}
