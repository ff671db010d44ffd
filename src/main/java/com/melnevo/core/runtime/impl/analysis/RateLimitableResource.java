package com.melnevo.core.runtime.impl.analysis;

import java.io.Serializable;

/**
 * A remote resource (e.g. a server) that jobs access and that may limit the rate of requests. Jobs naming the same
 * resource are held back while the resource is rate limited.
 *
 * @param name the name of the resource, as used in the rate limiting settings
 */
public record RateLimitableResource(String name) implements Serializable {
}
