package com.melnevo.core.option.server;

import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionRegistryBase;

import java.util.Map;

import org.conqat.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/** Reads the server options from the {@link ServerOptionIndex}. */
public class ServerOptionRegistry extends OptionRegistryBase<ServerOptionIndex> {

	/** The scope of the server options in the keys of the index. */
	private static final String SERVER_SCOPE = "server";

	private static final ServerOptionRegistry INSTANCE = new ServerOptionRegistry();

	private ServerOptionRegistry() {
	}

	/** Returns the singleton instance. */
	public static ServerOptionRegistry getInstance() {
		return INSTANCE;
	}

	/** Returns the (single) server option with the name, or {@code null} if it is not set. */
	public <T extends IOption> @Nullable T getServerOption(String optionName, Class<T> optionClass,
			ServerOptionIndex index) throws StorageException {
		// A null selector reads the key "server:<name>", never an entry of a multi-option.
		return getOption(SERVER_SCOPE, optionName, null, optionClass, index);
	}

	/** Stores the (single) server option with the name. */
	public static void setServerOption(String optionName, IOption option, ServerOptionIndex index)
			throws StorageException {
		// The option is stored under "server:<name>", the key that getServerOption reads.
		INSTANCE.setOption(SERVER_SCOPE, optionName, null, option, index);
	}

	/** Stores the option as the entry with the selector of the server multi-option with the name. */
	public static void setServerMultiOptionEntry(String optionName, String selector, IOption option,
			ServerOptionIndex index) throws StorageException {
		// Name "n" and selector "s" are stored under "server:n:s".
		INSTANCE.setOption(SERVER_SCOPE, optionName, selector, option, index);
	}

	/** Returns all entries of the server multi-option with the name by {@code <option name>:<selector>}. */
	public static Map<String, IOption> getServerMultiOptionAll(String optionName, ServerOptionIndex index)
			throws StorageException {
		// The returned keys keep the option name, so they look like "n:s" rather than just "s".
		// The single option "n" is not included.
		return INSTANCE.getMultiOptionEntries(SERVER_SCOPE, optionName, index);
	}
}
