package com.melnevo.core.analysis.configuration;

import java.util.Map;
import java.util.Set;

/** The parameters of a trigger by name. */
public class TriggerParameters {

	/** The parameters by name. */
	private final Map<String, String> parameters;

	/** Constructor. */
	TriggerParameters(Map<String, String> parameters) {
		// The map is kept as given, not copied. The constructor is package-private, and
		// TriggerDescription passes a read-only view.
		this.parameters = parameters;
	}

	/** Returns the names of the parameters. */
	public Set<String> getParameterKeys() {
		// This is a view of the stored map's keys, so it follows any changes to that map.
		return parameters.keySet();
	}

	/** Returns the parameter of the name, {@code null} if there is none. */
	public String getParameter(String name) {
		return parameters.get(name);
	}
}
