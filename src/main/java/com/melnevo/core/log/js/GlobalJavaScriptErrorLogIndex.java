package com.melnevo.core.log.js;

import com.melnevo.core.log.LogIndexBase;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/** The errors of the UI's JavaScript outside projects. */
@Index(name = GlobalJavaScriptErrorLogIndex.NAME)
public class GlobalJavaScriptErrorLogIndex extends LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>
		implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "global-javascript-error-log";

	/** Constructor. */
	public GlobalJavaScriptErrorLogIndex(IStore store) {
		// Short entries are always ERROR, so all errors share one level's limit of 11,000 before
		// truncation.
		super(store);
	}
}
