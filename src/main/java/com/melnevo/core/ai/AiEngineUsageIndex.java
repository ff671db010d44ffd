package com.melnevo.core.ai;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/** Records how much the configured AI engines are used. */
@Index(name = AiEngineUsageIndex.NAME)
public class AiEngineUsageIndex implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "ai-engine-usage";

	/** The underlying store. */
	private final IStore store;

	/** Constructor. */
	public AiEngineUsageIndex(IStore store) {
		this.store = store;
	}
}
