package com.melnevo.service.framework.impl.cache;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.glassfish.jersey.spi.ContentEncoder;

/**
 * GZip content encoder that does not compress responses which are marked as cached, i.e. when the request was served
 * from the server cache or the ETag request filter found a match.
 */
@Provider
@Priority(Priorities.HEADER_DECORATOR)
public class CacheIgnoringGZipEncoder extends ContentEncoder {

	@Context
	private jakarta.inject.Provider<ContainerRequestContext> requestProvider;

	/**
	 * External content encoding of GZip. Supports both values "gzip" and "x-gzip" used for external encoding
	 */
	public CacheIgnoringGZipEncoder() {
		// Both names are registered so clients that send either "gzip" or "x-gzip" in
		// Accept-Encoding are served.
		super("gzip", "x-gzip");
	}

	@Override
	public InputStream decode(String contentEncoding, InputStream encodedStream) throws IOException {
		return new GZIPInputStream(encodedStream);
	}

	@Override
	public OutputStream encode(String contentEncoding, final OutputStream entityStream) throws IOException {
		// A response already marked as cached is passed through uncompressed; compressing it again
		// would double-encode a stored body.
		if (ServerCacheInterceptor.isCachedResponse(requestProvider.get())) {
			// No encoding for cached responses.
			return entityStream;
		}

		return new GZIPOutputStream(entityStream);
	}
}
