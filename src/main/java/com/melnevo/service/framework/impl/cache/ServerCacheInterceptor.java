package com.melnevo.service.framework.impl.cache;

import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.WriterInterceptor;
import jakarta.ws.rs.ext.WriterInterceptorContext;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stores the answers that {@link ServerCacheHitFilter} asked for in the server's memory cache: the bytes as sent
 * (i.e. already content-encoded, hence this interceptor runs outside the encoders) with their headers. Answers
 * served from this cache, or answered early by the ETag revalidation, count as cached responses, which are neither
 * encoded nor decorated again.
 */
@Priority(Priorities.HEADER_DECORATOR - 1)
public class ServerCacheInterceptor implements WriterInterceptor {

	/** Request property marking a response served from a cache. */
	private static final String CACHED_RESPONSE_PROPERTY = ServerCacheInterceptor.class.getName() + ".cached";

	/** Request property set by {@link ETagRevalidationFilter} for its early answers. */
	private static final String ETAG_RESPONSE_PROPERTY = "DO NOT CACHE AND ENCODE RESPONSE";

	/** Request property holding the {@link StoreRequest} of an answer to store. */
	private static final String STORE_REQUEST_PROPERTY = ServerCacheInterceptor.class.getName() + ".store";

	/** Total size of the cached answers in bytes. */
	private static final long MAXIMUM_CACHE_BYTES = 100L * 1024 * 1024;

	/** The cached answers by key. */
	private static final com.github.benmanes.caffeine.cache.Cache<String, CachedResponse> CACHE = Caffeine
			.newBuilder().maximumWeight(MAXIMUM_CACHE_BYTES)
			.weigher((String key, CachedResponse response) -> response.entity().length).build();

	/** A cached answer. */
	private record CachedResponse(MultivaluedMap<String, Object> headers, byte[] entity, long expiryTimeMillis) {
	}

	/** The key and lifetime under which an answer is to be stored. */
	private record StoreRequest(String key, int maxAgeSeconds) {
	}

	@Context
	private jakarta.inject.Provider<ContainerRequestContext> requestProvider;

	/** Returns whether the response of the request comes from a cache. */
	public static boolean isCachedResponse(ContainerRequestContext requestContext) {
		// Early answers from the ETag revalidation count too, so they are never stored.
		return requestContext.getProperty(CACHED_RESPONSE_PROPERTY) != null
				|| requestContext.getProperty(ETAG_RESPONSE_PROPERTY) != null;
	}

	/** Marks the response of the request as coming from a cache. */
	/* package */ static void markAsCachedResponse(ContainerRequestContext requestContext) {
		requestContext.setProperty(CACHED_RESPONSE_PROPERTY, true);
	}

	/** Returns the valid answer cached under the key, or {@code null}. */
	/* package */ static Response getCachedResponse(String key) {
		CachedResponse cached = CACHE.getIfPresent(key);
		// The cache evicts by size only, so expiry is checked on read; an expired entry stays
		// until it is evicted or overwritten.
		if (cached == null || cached.expiryTimeMillis() < System.currentTimeMillis()) {
			return null;
		}
		// Each hit gets a fresh header map, so changes later filters make to this response never
		// reach the cached entry.
		return Response.ok(cached.entity()).replaceAll(new MultivaluedHashMap<>(cached.headers())).build();
	}

	/** Asks to store the answer of the request under the key for the given number of seconds. */
	/* package */ static void requestStoring(ContainerRequestContext requestContext, String key, int maxAgeSeconds) {
		requestContext.setProperty(STORE_REQUEST_PROPERTY, new StoreRequest(key, maxAgeSeconds));
	}

	/** Withdraws the request to store the answer. */
	/* package */ static void cancelStoring(ContainerRequestContext requestContext) {
		requestContext.removeProperty(STORE_REQUEST_PROPERTY);
	}

	@Override
	public void aroundWriteTo(WriterInterceptorContext context) throws IOException {
		ContainerRequestContext requestContext = requestProvider.get();
		// Without a store request, or for an answer that itself comes from a cache, the body
		// passes through untouched.
		if (!(requestContext.getProperty(STORE_REQUEST_PROPERTY) instanceof StoreRequest storeRequest)
				|| isCachedResponse(requestContext)) {
			context.proceed();
			return;
		}
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// Set only once proceed returns normally; a close before that, or after a failed write,
		// stores nothing.
		AtomicBoolean written = new AtomicBoolean(false);
		// Encoders write their last bytes when the stream is closed, so the answer is stored on closing.
		context.setOutputStream(new FilterOutputStream(context.getOutputStream()) {
			@Override
			public void write(int b) throws IOException {
				// Every byte goes to the real stream and to the copy, so the copy holds exactly
				// what was sent.
				out.write(b);
				copy.write(b);
			}

			@Override
			public void write(byte[] bytes, int offset, int length) throws IOException {
				out.write(bytes, offset, length);
				copy.write(bytes, offset, length);
			}

			@Override
			public void close() throws IOException {
				super.close();
				if (written.get()) {
					// Example: a max-age of 60 gives an expiry 60,000 ms after closing; the long
					// multiplication avoids int overflow for large ages.
					long expiryTimeMillis = System.currentTimeMillis() + storeRequest.maxAgeSeconds() * 1000L;
					// The headers are copied when the stream closes, so headers added while
					// writing are included.
					CACHE.put(storeRequest.key(), new CachedResponse(new MultivaluedHashMap<>(context.getHeaders()),
							copy.toByteArray(), expiryTimeMillis));
				}
			}
		});
		context.proceed();
		written.set(true);
	}
}
