package com.melnevo.core.option.project;

import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionRegistryBase;

import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.Pair;

/** Reads the options of a project from its {@link ProjectOptionIndex}. */
public class ProjectOptionRegistry extends OptionRegistryBase<ProjectOptionIndex> {

	/** The scope of the project options in the keys of the index. */
	public static final String PROJECT_SCOPE = "<p>";

	private static final ProjectOptionRegistry INSTANCE = new ProjectOptionRegistry();

	private ProjectOptionRegistry() {
	}

	/** Returns the singleton instance. */
	public static ProjectOptionRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Stores the option under its key {@code <option name>}, or {@code <option name>:<selector>} for an entry of a
	 * multi-option.
	 */
	public static void setProjectOption(String optionKey, IOption option, ProjectOptionIndex index)
			throws StorageException {
		// The key is split at its first separator, so a selector may contain ':'. A key without a
		// separator is stored as a single option.
		Pair<String, String> nameAndSelector = extractOptionNameAndSelector(optionKey);
		// setOption is an instance method, so this static method goes through the singleton.
		INSTANCE.setOption(PROJECT_SCOPE, nameAndSelector.getFirst(), nameAndSelector.getSecond(), option, index);
	}
}
