package com.melnevo.core.analysis.configuration;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.lib.commons.collections.PairList;

/**
 * The project that a {@link ProjectCreator} is about to store, as the {@link ProjectConfigurationHooks} see it: its
 * internal id, its new configuration, which the hooks may complete (e.g. by adding connectors), and the triggers that
 * its connectors configure.
 */
public class ProjectCreationProxy {

	/** The internal id of the project. */
	private final InternalProjectId internalId;

	/** The configuration that is stored for the project. */
	private final ProjectConfiguration newProjectConfiguration;

	/** The triggers that the project's connectors configure. */
	private final List<TriggerDescription> triggers = new ArrayList<>();

	/** The project indexes (class and store name) that the project's connectors configure. */
	private final PairList<Class<?>, String> indexes = new PairList<>();

	/** Constructor. */
	public ProjectCreationProxy(InternalProjectId internalId, ProjectConfiguration newProjectConfiguration) {
		// The configuration is held, not copied, so what the hooks complete is the object the
		// creator stores.
		this.internalId = internalId;
		this.newProjectConfiguration = newProjectConfiguration;
	}

	/** Returns the internal id of the project. */
	public InternalProjectId getInternalId() {
		return internalId;
	}

	/** Returns the primary public id of the project. */
	public PublicProjectId getExternalId() {
		// Read anew on each call, so it reflects public ids the hooks change.
		return newProjectConfiguration.getPrimaryPublicId();
	}

	/** Returns the configuration that is stored for the project. */
	public ProjectConfiguration getNewProjectConfiguration() {
		return newProjectConfiguration;
	}

	/** Adds a trigger that a connector of the project configures. */
	public void addTrigger(TriggerDescription trigger) {
		// Kept in order of adding, duplicates included; the creator stores each in turn.
		triggers.add(trigger);
	}

	/** Adds a project index (in the store of the name) that a connector of the project configures. */
	public void addIndex(Class<?> indexClass, String storeName) {
		indexes.add(indexClass, storeName);
	}

	/** Returns the project indexes (class and store name) that the project's connectors configure. */
	public PairList<Class<?>, String> getIndexes() {
		// The live list; the creator opens each pair as a project index of that class in that
		// store.
		return indexes;
	}

	/** Returns the triggers that the project's connectors configure. */
	public List<TriggerDescription> getTriggers() {
		return triggers;
	}
}
