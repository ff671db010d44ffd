package com.melnevo.core.option;

import java.util.LinkedHashMap;
import java.util.Map;

import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Base class of the registries that read options from an {@link OptionIndexBase}. An option is stored under
 * {@code <scope>:<option name>} or, as an entry of a multi-option, {@code <scope>:<option name>:<selector>}. Option
 * names contain no {@value #SEPARATOR}; selectors may.
 *
 * @param <I> the index the options are read from
 */
public abstract class OptionRegistryBase<I extends OptionIndexBase> {

	/** Separates scope, option name and selector in keys. */
	private static final String SEPARATOR = ":";

	/** Splits {@code <option name>[:<selector>]} into name and selector ({@code null} for a single option). */
	public static Pair<String, @Nullable String> extractOptionNameAndSelector(String optionKey) {
		// The key is split at the first separator, since option names have none and selectors may.
		// For example, "a:b:c" gives name "a" and selector "b:c".
		int separatorIndex = optionKey.indexOf(SEPARATOR);
		if (separatorIndex < 0) {
			return new Pair<>(optionKey, null);
		}
		return new Pair<>(optionKey.substring(0, separatorIndex), optionKey.substring(separatorIndex + 1));
	}

	/**
	 * Returns the option of the scope with the name (and the selector for an entry of a multi-option, else
	 * {@code null}), or {@code null} if it is not set.
	 */
	public <T extends IOption> @Nullable T getOption(String scope, String optionName, @Nullable String selector,
			Class<T> optionClass, I index) throws StorageException {
		// Scope "server", name "n" and selector "s" give "server:n:s". This must match the key
		// that setOption builds.
		String key = scope + SEPARATOR + optionName;
		if (selector != null) {
			key += SEPARATOR + selector;
		}
		// A stored option of another class makes the cast throw ClassCastException. Null passes
		// through.
		return optionClass.cast(index.getOption(key));
	}

	/** Stores the option of the scope with the name (and the selector for an entry of a multi-option, else {@code null}). */
	protected void setOption(String scope, String optionName, @Nullable String selector, IOption option, I index)
			throws StorageException {
		// This is the same key layout as getOption. Changing one without the other makes stored
		// options unreachable.
		index.setOption(scope + SEPARATOR + optionName + (selector == null ? "" : SEPARATOR + selector), option);
	}

	/** Returns all options set for the scope by {@code <option name>[:<selector>]}, in key order. */
	public Map<String, IOption> getOptions(String scope, I index) throws StorageException {
		return getOptionsStartingWith(scope, "", index);
	}

	/** Returns the entries of the multi-option of the scope by {@code <option name>:<selector>}, in key order. */
	protected Map<String, IOption> getMultiOptionEntries(String scope, String optionName, I index)
			throws StorageException {
		// The trailing separator keeps name "a" from matching option "ab", and it leaves out the
		// single option "a" itself.
		return getOptionsStartingWith(scope, optionName + SEPARATOR, index);
	}

	/** Returns the options of the scope whose keys (without the scope) start with the prefix. */
	private static Map<String, IOption> getOptionsStartingWith(String scope, String prefix, OptionIndexBase index)
			throws StorageException {
		// The separator is part of the prefix, so scope "p" does not match keys of scope "px".
		String scopePrefix = scope + SEPARATOR;
		PairList<String, IOption> entries = index.getOptionsStartingWith(scopePrefix + prefix);
		Map<String, IOption> options = new LinkedHashMap<>();
		for (int i = 0; i < entries.size(); i++) {
			// Only the scope part is cut off, so "server:n:s" becomes "n:s". LinkedHashMap keeps
			// the key order of the index.
			options.put(entries.getFirst(i).substring(scopePrefix.length()), entries.getSecond(i));
		}
		return options;
	}
}
