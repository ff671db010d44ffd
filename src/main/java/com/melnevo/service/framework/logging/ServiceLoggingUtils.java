package com.melnevo.service.framework.logging;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;

public class ServiceLoggingUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Determines the name of the logged user from the given
	 * <code>username</code>, <code>includeUsername</code> and
	 * <code>metaIndex</code> according to the following rule: <br>
	 * </br>
	 * <ul>
	 * <li>If a <code>username</code> is given, it is returned if
	 * <code>includeUsername</code> is <code>true</code>, or a pseudonym
	 * otherwise.</li>
	 * <li>If <code>username</code> is <code>null</code> (or any
	 * {@link StorageException} occurs), "anonymous" is returned.</li>
	 * </ul>
	 */
	public static @NonNull String determineLoggedUserName(boolean includeUsername, @Nullable String username, MetaIndex metaIndex) {
		String loggedUserName = null;

		if (username != null) {
			if (includeUsername) {
				loggedUserName = username;
			} else {
				try {
					// The hash is salted, so the same user name gives a stable pseudonym only as
					// long as the stored salt stays unchanged.
					loggedUserName = "anon-" + DigestUtils.md5Hex(username + metaIndex.getUserPseudonymizationSalt());
				} catch (StorageException e) {
					LOGGER.error("Unexpected error occurred while determining username.", e);
				}
			}
		}
		// This catches both a null username and a failed pseudonym lookup, so the result is never
		// null.
		if (loggedUserName == null) {
			loggedUserName = "anonymous";
		}
		return loggedUserName;
	}
}
