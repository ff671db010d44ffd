package com.melnevo.core.rest.client;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Creates clients of outside REST APIs from {@link IRetrofitApi} interfaces, on top of Retrofit and OkHttp. Bodies are
 * read and written as JSON with Jackson (plain text for {@link String} results), and a failed call throws
 * {@link com.melnevo.commons.service.client.ServiceCallException}.
 */
public final class Retrofit {

	private Retrofit() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Starts a client for the API at the given base URL, which must end with a slash. */
	public static Builder builder(String baseUrl) {
		return new Builder(baseUrl);
	}

	/** Collects the settings of a client. */
	public static class Builder {

		private final String baseUrl;

		/** Value of the Authorization header sent with each request, or {@code null} for none. */
		private @Nullable String authorization;

		/** Logger of the requests and their answers, or {@code null} to not log them. */
		private @Nullable Logger interactionLogger;

		private ObjectMapper objectMapper = JsonUtils.getObjectMapper();

		/** Time in seconds to wait for data of an answer, or 0 for OkHttp's default. */
		private int readTimeoutSeconds;

		/** How long a request that fails with an {@link IOException} is sent again (once a second). */
		private Duration retryDuration = Duration.ZERO;

		private Builder(String baseUrl) {
			this.baseUrl = baseUrl;
		}

		/** Sends requests without credentials. */
		public Builder withNoAuthentication() {
			authorization = null;
			return this;
		}

		/** Sends the given token as a bearer token with each request. */
		public Builder withBearerAuthentication(String token) {
			authorization = "Bearer " + token;
			return this;
		}

		/** Logs each request with its status code and duration (not its content) at debug level to the given logger. */
		public Builder withInteractionLogger(Logger logger) {
			interactionLogger = logger;
			return this;
		}

		/** Uses the given mapper for the JSON bodies instead of {@link JsonUtils#getObjectMapper()}. */
		public Builder withObjectMapper(ObjectMapper objectMapper) {
			this.objectMapper = objectMapper;
			return this;
		}

		/** Waits at most the given number of seconds for data of an answer before the call fails. */
		public Builder withReadTimeout(int seconds) {
			readTimeoutSeconds = seconds;
			return this;
		}

		/**
		 * Sends a request that fails with an {@link IOException} (e.g. as the server cannot be reached) again once a
		 * second until it succeeds or the duration since the first attempt has passed.
		 */
		public Builder withRetries(Duration duration) {
			retryDuration = duration;
			return this;
		}

		/** Builds the Retrofit instance that creates clients of API interfaces with these settings. */
		public retrofit2.Retrofit build() {
			OkHttpClient.Builder httpClient = new OkHttpClient.Builder().addInterceptor(this::intercept);
			if (readTimeoutSeconds > 0) {
				httpClient.readTimeout(readTimeoutSeconds, TimeUnit.SECONDS);
			}
			return new retrofit2.Retrofit.Builder().baseUrl(baseUrl).client(httpClient.build())
					.addCallAdapterFactory(new ServiceCallAdapterFactory())
					.addConverterFactory(new JacksonConverterFactory(objectMapper)).build();
		}

		/** Creates the client of the given API interface. */
		public <T> T create(Class<T> apiInterface) {
			return build().create(apiInterface);
		}

		/** Adds the Authorization header to the request and logs the interaction. */
		private Response intercept(Interceptor.Chain chain) throws IOException {
			Request request = chain.request();
			if (authorization != null) {
				request = request.newBuilder().header("Authorization", authorization).build();
			}
			long start = System.nanoTime();
			Response response = proceedWithRetries(chain, request, start);
			if (interactionLogger != null) {
				interactionLogger.debug("{} {} answered {} in {} ms", request.method(), request.url(), response.code(),
						TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
			}
			return response;
		}

		/** Sends the request, again once a second while it fails and the retry duration since the start lasts. */
		private Response proceedWithRetries(Interceptor.Chain chain, Request request, long start) throws IOException {
			while (true) {
				try {
					return chain.proceed(request);
				} catch (IOException e) {
					if (System.nanoTime() - start + TimeUnit.SECONDS.toNanos(1) > retryDuration.toNanos()) {
						throw e;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException interrupted) {
						Thread.currentThread().interrupt();
						throw e;
					}
				}
			}
		}
	}
}
