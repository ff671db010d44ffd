package com.melnevo.core.analysis.configuration;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.PublicProjectId;

/**
 * The project that a {@link ProjectCreator} is about to store, as the {@link ProjectConfigurationHooks} see it: its
 * internal id and its new configuration, which the hooks may complete (e.g. by adding connectors).
 */
public class ProjectCreationProxy {

	/** The internal id of the project. */
	private final InternalProjectId internalId;

	/** The configuration that is stored for the project. */
	private final ProjectConfiguration newProjectConfiguration;

	/** Constructor. */
	public ProjectCreationProxy(InternalProjectId internalId, ProjectConfiguration newProjectConfiguration) {
		this.internalId = internalId;
		this.newProjectConfiguration = newProjectConfiguration;
	}

	/** Returns the internal id of the project. */
	public InternalProjectId getInternalId() {
		return internalId;
	}

	/** Returns the primary public id of the project. */
	public PublicProjectId getExternalId() {
		return newProjectConfiguration.getPrimaryPublicId();
	}

	/** Returns the configuration that is stored for the project. */
	public ProjectConfiguration getNewProjectConfiguration() {
		return newProjectConfiguration;
	}
}
