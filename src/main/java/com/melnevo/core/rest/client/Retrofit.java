package com.melnevo.core.rest.client;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.Logger;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.commons.service.client.ServiceCallException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Call;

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

	/**
	 * Executes a call of an API method that returns a {@link Call} and returns the body of its answer, empty if it has
	 * none. Throws {@link ServiceCallException} with the status code, message and body of an unsuccessful answer, or
	 * with status code 0 and the cause if no answer arrived.
	 */
	public static <T> Optional<T> executeServiceCall(Call<T> call) throws ServiceCallException {
		// Read before executing, so the message names the URL even when no answer arrives.
		String url = call.request().url().toString();
		retrofit2.Response<T> response;
		try {
			response = call.execute();
		} catch (IOException e) {
			throw new ServiceCallException("Service call to " + url + " failed: " + e.getMessage(), e);
		}
		if (!response.isSuccessful()) {
			String errorBody = null;
			// A null error body is allowed here: try-with-resources only closes resources that are
			// not null.
			try (okhttp3.ResponseBody body = response.errorBody()) {
				if (body != null) {
					errorBody = body.string();
				}
			} catch (IOException e) {
				// The status code is reported without the body.
			}
			throw new ServiceCallException(url, response.code(), response.message(), errorBody);
		}
		// A successful answer without a body (e.g. 204) gives an empty Optional.
		return Optional.ofNullable(response.body());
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

		/** Whether any server certificate and host name is accepted. */
		private boolean certificateValidationDisabled;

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
			// The token is sent as given; only the scheme is prepended.
			authorization = "Bearer " + token;
			return this;
		}

		/** Sends the user name and password with each request (HTTP basic authentication in the given charset). */
		public Builder withBasicAuthentication(String username, String password, Charset charset) {
			authorization = Credentials.basic(username, password, charset);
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

		/** Waits at most the given duration (whole seconds) for data of an answer before the call fails. */
		public Builder withReadTimeout(Duration timeout) {
			// Fractions of a second are dropped: 1.5 s waits 1 s, and anything under a second
			// gives 0, which keeps OkHttp's default.
			return withReadTimeout((int) timeout.toSeconds());
		}

		/** Sends requests again as {@link #withRetries(Duration)} does for the given duration; {@code null}: only once. */
		public Builder withRetryPolicy(@Nullable Duration duration) {
			// Zero means a failing request is not sent again.
			return withRetries(duration == null ? Duration.ZERO : duration);
		}

		/**
		 * Accepts any server certificate and host name, for servers whose self-signed certificate is not trusted. This
		 * gives up the protection of HTTPS against a man in the middle.
		 */
		public Builder withDisabledCertificateValidation() {
			certificateValidationDisabled = true;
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
			// An application interceptor, the only kind that may call proceed more than once,
			// which the retries need; the header and the log cover all attempts.
			OkHttpClient.Builder httpClient = new OkHttpClient.Builder().addInterceptor(this::intercept);
			if (readTimeoutSeconds > 0) {
				httpClient.readTimeout(readTimeoutSeconds, TimeUnit.SECONDS);
			}
			if (certificateValidationDisabled) {
				// OkHttp needs the same trust manager that backs the socket factory.
				X509TrustManager trustAll = new TrustAllManager();
				httpClient.sslSocketFactory(createSslContext(trustAll).getSocketFactory(), trustAll)
						.hostnameVerifier((hostName, session) -> true);
			}
			// Retrofit rejects a base URL that does not end with a slash. The adapter factory
			// returns null for methods that return Call, which leaves those to Retrofit's built-in
			// adapter.
			return new retrofit2.Retrofit.Builder().baseUrl(baseUrl).client(httpClient.build())
					.addCallAdapterFactory(new ServiceCallAdapterFactory())
					.addConverterFactory(new JacksonConverterFactory(objectMapper)).build();
		}

		/** Creates the client of the given API interface. */
		public <T> T create(Class<T> apiInterface) {
			// Each call builds a new OkHttp client, so clients created this way share no
			// connection pool.
			return build().create(apiInterface);
		}

		/** Creates a TLS context that trusts as the given trust manager does. */
		private static SSLContext createSslContext(X509TrustManager trustManager) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				// No key managers: no client certificate is presented.
				context.init(null, new TrustManager[] { trustManager }, new SecureRandom());
				return context;
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("TLS is not available", e);
			}
		}

		/** Adds the Authorization header to the request and logs the interaction. */
		private Response intercept(Interceptor.Chain chain) throws IOException {
			Request request = chain.request();
			if (authorization != null) {
				// Replaces any Authorization header that the API method set itself.
				request = request.newBuilder().header("Authorization", authorization).build();
			}
			// Taken before the first attempt, so the logged time includes retries and waits, and
			// the retry duration counts from here.
			long start = System.nanoTime();
			Response response = proceedWithRetries(chain, request, start);
			if (interactionLogger != null) {
				// Only answered requests are logged; a request that keeps failing throws before
				// this line.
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
					// Retries only if the one-second wait still ends within the duration. With 3 s
					// and failures that come at once, attempts start at about 0, 1 and 2 s, and
					// the third failure is thrown. With zero, the first failure is thrown.
					if (System.nanoTime() - start + TimeUnit.SECONDS.toNanos(1) > retryDuration.toNanos()) {
						throw e;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException interrupted) {
						// Restores the interrupt flag and gives up with the failure of the last
						// attempt.
						Thread.currentThread().interrupt();
						throw e;
					}
				}
			}
		}
	}

	/** Trusts every certificate chain. */
	private static class TrustAllManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
			// Every client is trusted.
		}

		/**
		 * Returning without an exception is how an X509TrustManager accepts a chain.
		 */
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
			// Every server is trusted.
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// No issuers are suggested to the peer.
			return new X509Certificate[0];
		}
	}
}
