package com.melnevo.core.analysis.configuration;

import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.trigger.configuration.SchedulingConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Builds the {@link TriggerDescription} of a trigger that a project configures: its class and its parameters. */
public class TriggerBuilder {

	/** The class of the trigger. */
	private final Class<?> triggerClass;

	/** The qualifier of the trigger id, or {@code null}. */
	private final String qualifier;

	/** The parameters. */
	private final Map<String, String> parameters = new LinkedHashMap<>();

	/** Constructor for the (unqualified) trigger of the class. */
	public TriggerBuilder(Class<?> triggerClass) {
		// A null qualifier makes build use TriggerId.of instead of a change synchronizer id.
		this(triggerClass, null);
	}

	/** Constructor for the trigger of the class for a connector (qualified by the connector's identifier). */
	public TriggerBuilder(Class<?> triggerClass, String connectorIdentifier) {
		this.triggerClass = triggerClass;
		this.qualifier = connectorIdentifier;
	}

	/** Sets the parameter. */
	public void setTriggerParameter(String name, String value) {
		parameters.put(name, value);
	}

	/** Lets the trigger's jobs find the dynamic index of the class ({@link IndexAccess.Dynamic}) in the store. */
	public void setDynamicIndexName(Class<?> indexClass, String storeName) {
		// Stored as an ordinary trigger parameter; for the class a.b.C the name is
		// "dynamic-index:a.b.C".
		parameters.put(dynamicIndexParameter(indexClass), storeName);
	}

	/** Returns the name of the trigger parameter that names the store of a dynamic index of the class. */
	public static String dynamicIndexParameter(Class<?> indexClass) {
		return "dynamic-index:" + indexClass.getName();
	}

	/** Configures how the scheduler runs the trigger. */
	public void configureScheduling(Consumer<SchedulingConfiguration> configurer) {
		// Hands over the builder's own parameter map, not a copy.
		configurer.accept(new SchedulingConfiguration(parameters));
	}

	/** Returns the description of the trigger. */
	public TriggerDescription build() {
		// With a qualifier, the id depends on class and qualifier, so each connector gets its own
		// trigger of one class.
		TriggerId<?> triggerId = qualifier == null ? TriggerId.of(triggerClass)
				: TriggerId.ofChangeSynchronizer(triggerClass, qualifier);
		return new TriggerDescription(triggerId, parameters);
	}
}
