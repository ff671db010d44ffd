package com.melnevo.core.analysis.trigger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.function.SupplierWithException;

/** Measures how long the phases of an analysis step's job take and logs them at debug level. */
public class StepProfilingMonitor {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The trigger whose job is measured. */
	private final String triggerId;

	/** Constructor. */
	public StepProfilingMonitor(String triggerId) {
		this.triggerId = triggerId;
	}

	/** Runs the phase and logs its duration. */
	public <T, E extends Exception> T measure(String phase, SupplierWithException<T, E> action) throws E {
		// nanoTime measures elapsed time without being affected by changes to the wall clock.
		long start = System.nanoTime();
		try {
			return action.get();
		} finally {
			// Integer division truncates, so 1,999,999 ns is logged as 1 ms.
			LOGGER.debug("{}: {} took {} ms", triggerId, phase, (System.nanoTime() - start) / 1_000_000);
		}
	}
}
