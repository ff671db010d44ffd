package com.melnevo.core.analysis.configuration.model.option;

/** An option that is on, off, or decided by the connector. */
public enum AutoToggleOption {

	/** The connector decides. */
	AUTO,

	/** On. */
	ENABLED,

	/** Off. */
	DISABLED
}
