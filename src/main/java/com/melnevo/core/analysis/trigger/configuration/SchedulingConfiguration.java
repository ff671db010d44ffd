package com.melnevo.core.analysis.trigger.configuration;

import java.time.Duration;
import java.util.Map;

/** How the scheduler runs a trigger, kept in the trigger's parameters. */
public class SchedulingConfiguration {

	/** The trigger parameter with the period in seconds. */
	public static final String PERIOD_PARAMETER = "scheduling-period-seconds";

	/** The trigger parameter with the number of runs before the trigger counts as warmed up. */
	public static final String WARM_UP_ITERATIONS_PARAMETER = "scheduling-warm-up-iterations";

	/** The trigger parameter with whether the trigger also runs once the project's build is complete. */
	public static final String RUN_POST_BUILD_COMPLETENESS_PARAMETER = "scheduling-run-post-build-completeness";

	/** The trigger parameter with the {@link ETriggerConcurrency}. */
	public static final String CONCURRENCY_PARAMETER = "scheduling-concurrency";

	/** The trigger parameter with the {@link ETriggerPriority}. */
	public static final String PRIORITY_PARAMETER = "scheduling-priority";

	/** The parameters of the trigger. */
	private final Map<String, String> parameters;

	/** Constructor for the configuration kept in the parameters. */
	public SchedulingConfiguration(Map<String, String> parameters) {
		// The map is kept rather than copied, so each setter writes straight into the trigger's
		// parameters. The map must therefore be mutable.
		this.parameters = parameters;
	}

	/** Lets the trigger run again after the period. */
	public SchedulingConfiguration setPeriod(Duration period) {
		// Only whole seconds are stored: a period of 1,500 ms becomes "1", and one under a second
		// becomes "0".
		parameters.put(PERIOD_PARAMETER, String.valueOf(period.toSeconds()));
		return this;
	}

	/** Sets the number of runs before the trigger counts as warmed up. */
	public SchedulingConfiguration setWarmUpIterations(int warmUpIterations) {
		parameters.put(WARM_UP_ITERATIONS_PARAMETER, String.valueOf(warmUpIterations));
		return this;
	}

	/** Sets whether the trigger also runs once the project's build is complete. */
	public SchedulingConfiguration setRunPostBuildCompleteness(boolean runPostBuildCompleteness) {
		parameters.put(RUN_POST_BUILD_COMPLETENESS_PARAMETER, String.valueOf(runPostBuildCompleteness));
		return this;
	}

	/** Sets which other jobs of the project the trigger's jobs may run beside. */
	public SchedulingConfiguration setConcurrency(ETriggerConcurrency concurrency) {
		// The enum is stored by constant name, so renaming a constant changes the stored value and
		// breaks existing parameters.
		parameters.put(CONCURRENCY_PARAMETER, concurrency.name());
		return this;
	}

	/** Sets the priority of the trigger's jobs. */
	public SchedulingConfiguration setPriority(ETriggerPriority priority) {
		// Like the concurrency, the priority is stored by constant name.
		parameters.put(PRIORITY_PARAMETER, priority.name());
		return this;
	}

	/** The priority of a trigger's jobs among the waiting jobs. */
	public enum ETriggerPriority {

		/** Runs before jobs of normal priority. */
		HIGH,

		/** The priority of jobs by default. */
		NORMAL,

		/** Runs after jobs of normal priority. */
		LOW
	}
}
