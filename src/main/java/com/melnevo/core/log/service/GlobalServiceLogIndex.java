package com.melnevo.core.log.service;

import com.melnevo.core.log.LogIndexBase;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/** The service log of all REST service calls outside projects. */
@Index(name = GlobalServiceLogIndex.NAME)
public class GlobalServiceLogIndex extends LogIndexBase<ShortServiceLog, DetailedServiceLog> implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "global-service-log";

	/** Constructor. */
	public GlobalServiceLogIndex(IStore store) {
		// Entries go to the level of their most severe logged message; each level is limited
		// separately.
		super(store);
	}
}
