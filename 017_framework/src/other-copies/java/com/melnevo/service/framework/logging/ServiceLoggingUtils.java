package com.melnevo.service.framework.logging;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Utility methods for handling logging of the service frontend.
 */
public final class ServiceLoggingUtils {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Determines the username to log by checking if it should be logged as is or if it should be anonymized.
	 * <p>
	 * If usernames should not be logged, then they are anonymized by: hash(username + salt).
	 */
	public static @NonNull String determineLoggedUserName(boolean includeUsername, @Nullable String username,
			MetaIndex metaIndex) {
		String loggedUserName = null;
		if (username != null) {
			if (includeUsername) {
				loggedUserName = username;
			} else {
				// We do not want to log usernames -> hash them!

				try {
					// The salt stops names from being recovered by hashing a list of guesses. The
					// same name always maps to the same pseudonym, so entries stay correlatable.
					loggedUserName =
							"anon-" + DigestUtils.md5Hex(username + metaIndex.getUserPseudonymizationSalt());
				} catch (StorageException e) {
					// If the salt cannot be read, the name falls back to "anonymous" rather than
					// being logged in clear text.
					LOGGER.error("Unexpected error occurred while determining username.", e);
				}
			}
		}

		// A null username, or a failure to hash it, gives "anonymous", so the result is never
		// null.
		if (loggedUserName == null) {
			loggedUserName = "anonymous";
		}
		return loggedUserName;
	}

	/**
	 * Hidden constructor. This class should not be instantiated.
	 */
	private ServiceLoggingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
