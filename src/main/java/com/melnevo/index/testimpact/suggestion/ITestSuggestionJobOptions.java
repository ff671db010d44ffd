package com.melnevo.index.testimpact.suggestion;

import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;

/** The options of a test suggestion job; the trigger handles each kind. */
public sealed interface ITestSuggestionJobOptions
		permits ChangeBasedSuggestionJobOptions, ChangeIndependentSuggestionJobOptions {

	/** Returns the commit whose tests and coverage count ({@code null}: the head of the default branch). */
	UnresolvedCommitDescriptor getEndCommit();
}
