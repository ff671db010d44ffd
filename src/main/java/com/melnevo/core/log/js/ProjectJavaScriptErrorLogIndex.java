package com.melnevo.core.log.js;

import com.melnevo.core.log.LogIndexBase;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/** The errors of the UI's JavaScript in a project. */
@Index(name = ProjectJavaScriptErrorLogIndex.NAME)
public class ProjectJavaScriptErrorLogIndex extends LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>
		implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "project-javascript-error-log";

	/** Constructor. */
	public ProjectJavaScriptErrorLogIndex(IStore store) {
		// Keys carry the ERROR ordinal; the stack traces are stored under the same identifier as
		// detailed entries.
		super(store);
	}
}
