package com.melnevo.core.analysis.configuration;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration of a trigger of a project: its id and its parameters. The scheduler's trigger cache compiles it
 * into a runnable trigger, whose class gets it passed to its constructor.
 */
public final class TriggerDescription implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The id of the trigger. */
	private final TriggerId<?> triggerId;

	/** The parameters by name. */
	private final LinkedHashMap<String, String> parameters;

	/** Constructor. */
	public TriggerDescription(TriggerId<?> triggerId, Map<String, String> parameters) {
		this.triggerId = triggerId;
		// The copy keeps the caller's order and is not affected by later changes to the caller's
		// map. A null map fails here with a NullPointerException.
		this.parameters = new LinkedHashMap<>(parameters);
	}

	/** Returns the id of the trigger. */
	public TriggerId<?> getTriggerId() {
		return triggerId;
	}

	/** Returns the parameters by name. */
	public Map<String, String> getParameters() {
		// This is a read-only view of the internal map. The class never changes that map, so
		// callers always see the contents given at construction.
		return Collections.unmodifiableMap(parameters);
	}

	/** Returns the parameters. */
	public TriggerParameters getTriggerParameters() {
		// It wraps the read-only view, so a TriggerParameters from here cannot change this
		// description's parameters.
		return new TriggerParameters(getParameters());
	}

	@Override
	public String toString() {
		return triggerId + " " + parameters;
	}
}
