package com.melnevo.service.framework.impl.factory;

import com.melnevo.service.framework.IServiceProfiler;

import org.glassfish.hk2.api.Factory;

/**
 * Provides the {@link IServiceProfiler} of the current request. No request is profiled, so the profiler leaves the
 * stores unchanged.
 */
public class ServiceProfilingFactory implements Factory<IServiceProfiler> {

	/** The profiler of requests that are not profiled. */
	private static final IServiceProfiler NO_PROFILING = (storeName, store) -> store;

	@Override
	public IServiceProfiler provide() {
		// One shared stateless profiler for all requests. It returns each store as given, so
		// nothing is wrapped or timed.
		return NO_PROFILING;
	}

	@Override
	public void dispose(IServiceProfiler instance) {
		// nothing to release
	}
}
