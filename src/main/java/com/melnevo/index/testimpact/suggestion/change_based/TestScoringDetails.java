package com.melnevo.index.testimpact.suggestion.change_based;

import org.conqat.lib.commons.uniformpath.UniformPath;

/** A test implementation scored for how it relates to a query. */
public interface TestScoringDetails {

	/** Returns the test implementation ({@code <file>/<method>}). */
	UniformPath getTestImplementation();
}
