package com.melnevo.core.option.project;

import com.melnevo.core.option.OptionRegistryBase;

/** Reads the options of a project from its {@link ProjectOptionIndex}. */
public class ProjectOptionRegistry extends OptionRegistryBase<ProjectOptionIndex> {

	private static final ProjectOptionRegistry INSTANCE = new ProjectOptionRegistry();

	private ProjectOptionRegistry() {
	}

	/** Returns the singleton instance. */
	public static ProjectOptionRegistry getInstance() {
		return INSTANCE;
	}
}
