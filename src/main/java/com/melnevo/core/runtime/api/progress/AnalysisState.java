package com.melnevo.core.runtime.api.progress;

import java.io.Serial;
import java.io.Serializable;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.jspecify.annotations.Nullable;

/** The analysis state of a branch and the newest commit of the branch whose analysis is complete. */
public final class AnalysisState implements Serializable {

	/**
	 * The id stays 1, so changes to the fields must still read states serialized before.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

	/** The state. */
	private final EAnalysisState state;

	/** The newest completely analysed commit, {@code null} if there is none yet. */
	private final @Nullable CommitDescriptor analysedCommit;

	/** Constructor. */
	public AnalysisState(EAnalysisState state, @Nullable CommitDescriptor analysedCommit) {
		this.state = state;
		this.analysedCommit = analysedCommit;
	}

	/** Returns the state. */
	public EAnalysisState getState() {
		return state;
	}

	/** Returns the newest completely analysed commit, {@code null} if there is none yet. */
	public @Nullable CommitDescriptor getAnalysedCommit() {
		return analysedCommit;
	}

	@Override
	public String toString() {
		// A missing commit prints as "null", e.g. "INITIAL_ANALYSIS up to null".
		return state + " up to " + analysedCommit;
	}
}
