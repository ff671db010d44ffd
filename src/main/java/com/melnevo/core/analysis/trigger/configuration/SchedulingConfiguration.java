package com.melnevo.core.analysis.trigger.configuration;

import java.time.Duration;
import java.util.Map;

/** How the scheduler runs a trigger, kept in the trigger's parameters. */
public class SchedulingConfiguration {

	/** The trigger parameter with the period in seconds. */
	public static final String PERIOD_PARAMETER = "scheduling-period-seconds";

	/** The parameters of the trigger. */
	private final Map<String, String> parameters;

	/** Constructor for the configuration kept in the parameters. */
	public SchedulingConfiguration(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	/** Lets the trigger run again after the period. */
	public SchedulingConfiguration setPeriod(Duration period) {
		parameters.put(PERIOD_PARAMETER, String.valueOf(period.toSeconds()));
		return this;
	}
}
