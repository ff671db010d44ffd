package com.melnevo.core.runtime.impl.progress;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.schema.EStorageOption;
import org.conqat.engine.persistence.store.IStore;

/** The scheduling state of a project (see {@link AnalysisProgressIndexBase}), kept in the project's storage. */
@Index(name = ProjectAnalysisProgressIndex.NAME, options = EStorageOption.NO_ROLLBACK)
public class ProjectAnalysisProgressIndex extends AnalysisProgressIndexBase implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "analysis-progress";

	/** Constructor. */
	public ProjectAnalysisProgressIndex(IStore store) {
		// The base class keeps all scheduling state in the given store; this class adds only the
		// index name and its storage option.
		super(store);
	}
}
