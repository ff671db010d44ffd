package com.melnevo.core.runtime.impl.analysis;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.trigger.configuration.SchedulingConfiguration;

import java.util.List;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.index.schema.EStorageOption;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The triggers a project configures, by the name of their id. */
@Index(name = TriggerIndex.NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = TriggerDescription.class)
public class TriggerIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "triggers";

	/** The trigger descriptions by the name of their id. */
	private final ValueIndex<TriggerDescription> delegate;

	/** Constructor. */
	public TriggerIndex(IStore store) {
		// One value index over the whole store. Entries are Java-serialized, so TriggerDescription
		// must stay compatible with stored values.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the trigger, replacing one with the same id. */
	public void setTrigger(TriggerDescription trigger) throws StorageException {
		// Keyed only by the name of the trigger id, so two triggers whose ids share a name replace
		// each other.
		delegate.setValue(trigger.getTriggerId().getName(), trigger);
	}

	/** Returns the trigger whose id has the name, or {@code null}. */
	public TriggerDescription getTrigger(String name) throws StorageException {
		return delegate.getValue(name);
	}

	/** Removes all triggers. */
	public void removeAllTriggers() throws StorageException {
		// Removes exactly the keys read at this moment.
		delegate.removeValues(delegate.getAllKeys());
	}

	/** Returns all triggers, ordered by name. */
	public List<TriggerDescription> getAllTriggers() throws StorageException {
		return delegate.getEntriesStartingWith("").extractSecondList();
	}

	/**
	 * Returns the names of the triggers that run once the build pipelines of a merge request have completed: those
	 * whose parameter {@value SchedulingConfiguration#RUN_POST_BUILD_COMPLETENESS_PARAMETER} is {@code true}.
	 */
	public List<String> getPostBuildCompletenessAnalysisTriggers() throws StorageException {
		// A missing parameter gives null, which parseBoolean reads as false. Only the text true,
		// in any letter case, selects a trigger.
		return getAllTriggers().stream()
				.filter(trigger -> Boolean.parseBoolean(trigger.getParameters()
						.get(SchedulingConfiguration.RUN_POST_BUILD_COMPLETENESS_PARAMETER)))
				.map(trigger -> trigger.getTriggerId().getName()).toList();
	}
}
