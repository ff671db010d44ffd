package com.melnevo.service.framework;

import org.conqat.engine.persistence.index.schema.IStoreDecorator;

/**
 * Profiling support of one service call: decorates the stores the call opens so that their accesses can be
 * profiled.
 */
public interface IServiceProfiler extends IStoreDecorator {
	// no additional members
}
