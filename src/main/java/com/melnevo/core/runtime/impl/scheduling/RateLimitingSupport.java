package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.conqat.lib.commons.date.DateTimeUtils;

/** Knows, over all projects, until when remote resources are rate limited. */
public class RateLimitingSupport {

	/** The time from which each rate limited resource may be accessed again. */
	private final Map<RateLimitableResource, Instant> earliestAllowedAccess = new ConcurrentHashMap<>();

	/** Records that the resource may not be accessed before the time (an earlier recorded limit is extended). */
	public void signalRateLimiting(RateLimitableResource resource, Instant earliestAllowedAccess) {
		// The merge keeps the later of the two times, so a shorter limit signalled afterwards
		// never shortens one already recorded.
		this.earliestAllowedAccess.merge(resource, earliestAllowedAccess,
				(first, second) -> first.isAfter(second) ? first : second);
	}

	/** Returns whether the resource is rate limited now. */
	public boolean isRateLimited(RateLimitableResource resource) {
		Instant earliest = earliestAllowedAccess.get(resource);
		// A passed time stays in the map and reads as not limited; access is allowed again exactly
		// at the recorded instant.
		return earliest != null && DateTimeUtils.now().isBefore(earliest);
	}
}
