package com.melnevo.core.debug;

/** The events of the analysis on which a debug dump can be written, see {@link DebugDumperRegistry}. */
public enum EDebugDumpEvent {

	/**
	 * The Git connector dumps what its labeling of commits rests on, during the commit tree expansion after a dump was
	 * requested.
	 */
	GIT_TRIGGERED_ROLLBACK
}
