package com.melnevo.core.analysis.configuration;

import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The configurators that complete the configuration of a project before a {@link ProjectCreator} stores it, each
 * registered once under a fixed id.
 */
public class ProjectConfigurationHooks {

	/** The instance. */
	private static final ProjectConfigurationHooks INSTANCE = new ProjectConfigurationHooks();

	/** The configurators by their id; registering again under an id replaces the configurator. */
	private final Map<UUID, IProjectConfigurator> configurators = new ConcurrentHashMap<>();

	private ProjectConfigurationHooks() {
	}

	/** Returns the instance. */
	public static ProjectConfigurationHooks getInstance() {
		return INSTANCE;
	}

	/** Registers the configurator under the id. */
	public void registerConfigurator(UUID id, IProjectConfigurator configurator) {
		// Replaces any configurator under the same id, so registering one id twice never runs two.
		configurators.put(id, configurator);
	}

	/** Runs all configurators on the project. */
	public void configureProject(ProjectCreationProxy proxy, ConfigurationInitializationContext context)
			throws ProjectConfigurationException {
		// A concurrent map has no fixed order, so configurators must not rely on each other; the
		// first failure stops the rest, and changes already made to the proxy stay.
		for (IProjectConfigurator configurator : configurators.values()) {
			configurator.configureProject(proxy, context);
		}
	}

	/** Completes the configuration of a project that is about to be stored. */
	@FunctionalInterface
	public interface IProjectConfigurator {

		/** Completes the configuration of the project; fails if the project cannot be configured. */
		void configureProject(ProjectCreationProxy proxy, ConfigurationInitializationContext context)
				throws ProjectConfigurationException;
	}
}
