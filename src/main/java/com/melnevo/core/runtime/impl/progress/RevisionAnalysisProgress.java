package com.melnevo.core.runtime.impl.progress;

import org.conqat.engine.index.shared.CommitDescriptor;

/** A commit of a project whose analysis is in progress: jobs at it are queued or running. */
public record RevisionAnalysisProgress(CommitDescriptor commit) {
}
