package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The compiled triggers of a project: those the project configures in its {@link TriggerIndex}, compiled when loaded,
 * and triggers scheduled by their class only (unqualified ids of classes implementing {@link ITrigger}, e.g.
 * privileged triggers), compiled on first use.
 */
public class TriggerCache {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The project. */
	private final InternalProjectId projectId;

	/** The storage. */
	private final IndexLayer indexLayer;

	/** The configured triggers by id, in the order of their names. */
	private volatile Map<TriggerId<?>, ITrigger> configuredTriggers;

	/** The triggers scheduled by their class that were compiled so far. */
	private final Map<TriggerId<?>, ITrigger> classTriggers = new ConcurrentHashMap<>();

	/** Constructor; loads and compiles the configured triggers. */
	public TriggerCache(InternalProjectId projectId, IndexLayer indexLayer)
			throws StorageException, TriggerCompilationException {
		this.projectId = projectId;
		this.indexLayer = indexLayer;
		// Any trigger that fails to compile makes the constructor throw; there is never a partly
		// loaded map.
		configuredTriggers = loadConfiguredTriggers();
	}

	private Map<TriggerId<?>, ITrigger> loadConfiguredTriggers() throws StorageException, TriggerCompilationException {
		// Keeps the order in which the trigger index returns the triggers.
		Map<TriggerId<?>, ITrigger> triggers = new LinkedHashMap<>();
		for (TriggerDescription description : indexLayer.openProjectIndex(projectId, TriggerIndex.class, null)
				.getAllTriggers()) {
			triggers.put(description.getTriggerId(), compile(description));
		}
		// Unmodifiable and replaced as a whole through the volatile field, so readers see either
		// the old or the new map, never a mix.
		return Collections.unmodifiableMap(triggers);
	}

	/** Loads and compiles the configured triggers again; on failure the previous ones are kept. */
	public void reload() {
		try {
			configuredTriggers = loadConfiguredTriggers();
			// Cleared only after a successful load; on failure both maps stay as they were.
			classTriggers.clear();
		} catch (StorageException | TriggerCompilationException e) {
			LOGGER.error("Could not reload the triggers of project " + projectId + ", keeping the previous ones: "
					+ e.getMessage(), e);
		}
	}

	/** Returns the configured triggers by id. */
	public Map<TriggerId<?>, ITrigger> getConfiguredTriggers() {
		return configuredTriggers;
	}

	/** Returns the trigger of the job. */
	public ITrigger getTrigger(JobDescriptor job) throws TriggerCompilationException {
		return getTrigger(job.getTriggerId());
	}

	/** Returns the trigger of the job. */
	public ITrigger getTrigger(ScheduledJob job) throws TriggerCompilationException {
		return getTrigger(job.getTriggerId());
	}

	/** Returns the trigger of the id: the configured one, else the trigger of the class of an unqualified id. */
	public ITrigger getTrigger(TriggerId<?> triggerId) throws TriggerCompilationException {
		ITrigger trigger = configuredTriggers.get(triggerId);
		if (trigger != null) {
			return trigger;
		}
		// A qualified id must be configured; only unqualified ids fall back to compiling their
		// class.
		if (triggerId.isQualified()) {
			throw new TriggerCompilationException("Trigger " + triggerId + " is not configured in project " + projectId);
		}
		trigger = classTriggers.get(triggerId);
		if (trigger == null) {
			// A trigger compiled from its class gets an empty parameter map.
			trigger = compile(new TriggerDescription(triggerId, Map.of()));
			classTriggers.put(triggerId, trigger);
		}
		return trigger;
	}

	/** Returns whether the trigger of the id exists: it is configured, or its id is unqualified. */
	public boolean exists(TriggerId<?> triggerId) {
		// An unqualified id counts as existing even if its class cannot be loaded, so getTrigger
		// can still throw for it.
		return configuredTriggers.containsKey(triggerId) || !triggerId.isQualified();
	}

	/** Returns the names of all stores that configured triggers read as deltas. */
	public Set<String> getAllDeltaStores() {
		Set<String> deltaStores = new HashSet<>();
		// Class triggers are not included.
		configuredTriggers.values().forEach(trigger -> deltaStores.addAll(trigger.getInputDeltaStores()));
		return deltaStores;
	}

	/**
	 * Compiles the trigger: loads its class, which must implement {@link ITrigger}, and creates it through its
	 * constructor taking the description or, if it has none, its constructor without parameters; an analysis step
	 * created so gets the description passed on.
	 */
	private static ITrigger compile(TriggerDescription description) throws TriggerCompilationException {
		String className = description.getTriggerId().getTriggerClassName();
		try {
			Class<?> triggerClass = Class.forName(className);
			if (!ITrigger.class.isAssignableFrom(triggerClass)) {
				throw new TriggerCompilationException("Trigger class " + className + " does not implement ITrigger");
			}
			try {
				Constructor<?> constructor = triggerClass.getDeclaredConstructor(TriggerDescription.class);
				// Lets non-public constructors be used.
				constructor.setAccessible(true);
				return (ITrigger) constructor.newInstance(description);
			} catch (NoSuchMethodException e) {
				// If there is no constructor without parameters either, this throws
				// NoSuchMethodException, which the outer catch turns into a compilation failure.
				Constructor<?> constructor = triggerClass.getDeclaredConstructor();
				constructor.setAccessible(true);
				ITrigger trigger = (ITrigger) constructor.newInstance();
				// Only a trigger made through the constructor without parameters gets the
				// description this way.
				if (trigger instanceof AnalysisStepBase step) {
					step.init(description);
				}
				return trigger;
			}
		} catch (ReflectiveOperationException | LinkageError e) {
			throw new TriggerCompilationException("Could not compile trigger " + description.getTriggerId() + ": " + e,
					e);
		}
	}
}
