package com.melnevo.index.repository.history;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/** The history of the elements (files) of a project: which commits changed each element. */
@Index(name = ElementHistoryIndex.NAME)
public class ElementHistoryIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "element-history";

	/** Constructor; the built steps open the index only to declare that they write it. */
	public ElementHistoryIndex(IStore store) {
		// nothing is read or written through this class yet
	}
}
