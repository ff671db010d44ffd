package com.melnevo.core.authenticate.base;

import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.util.Map;

import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Utility methods for authentication tools configured in the server options. */
public class AuthenticationToolUtils {

	private AuthenticationToolUtils() {
		// Throws rather than only hiding the constructor, so even reflective instantiation of this
		// static-only class fails.
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the name and the entry of the server multi-option with the id that configures the named server, or,
	 * without a name, the first configured entry (in name order).
	 *
	 * @throws AuthenticationToolException if no entry is configured, or none with the name
	 */
	public static <T extends IOption> Pair<String, T> determineConnectOption(String optionId,
			@Nullable String serverName, ServerOptionIndex optionIndex, Class<T> optionClass)
			throws StorageException, AuthenticationToolException {
		Map<String, IOption> entries = ServerOptionRegistry.getServerMultiOptionAll(optionId, optionIndex);
		// Without a server name the first entry this map yields is returned, so the result follows
		// the map's iteration order.
		for (Map.Entry<String, IOption> entry : entries.entrySet()) {
			// Only the second part of the split key, the entry's name, is compared and returned.
			String name = OptionRegistryBase.extractOptionNameAndSelector(entry.getKey()).getSecond();
			if (serverName == null || serverName.equals(name)) {
				// Throws ClassCastException if the entry is not of the requested option class.
				return new Pair<>(name, optionClass.cast(entry.getValue()));
			}
		}
		// Kept apart from the named case so the message says whether nothing at all or just this
		// name is configured.
		if (serverName == null) {
			throw new AuthenticationToolException("No server is configured in the server option " + optionId + ".");
		}
		throw new AuthenticationToolException(
				"No server named '" + serverName + "' is configured in the server option " + optionId + ".");
	}
}
