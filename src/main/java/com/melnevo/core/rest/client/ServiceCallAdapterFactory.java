package com.melnevo.core.rest.client;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import com.melnevo.commons.service.client.ServiceCallException;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Response;

/**
 * Lets API methods return their result directly instead of a {@link Call}: the call is executed at once and its body
 * returned; a call without an answer or with an unsuccessful status code throws {@link ServiceCallException}, which
 * the API methods declare. Methods that return a {@link Call} are left to Retrofit.
 */
class ServiceCallAdapterFactory extends CallAdapter.Factory {

	@Override
	public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, retrofit2.Retrofit retrofit) {
		// Null makes Retrofit ask the next factory, here its built-in adapter for Call.
		if (getRawType(returnType) == Call.class) {
			return null;
		}
		return new CallAdapter<Object, Object>() {
			@Override
			public Type responseType() {
				// The declared return type itself is the body type that the converter reads.
				return returnType;
			}

			@Override
			public Object adapt(Call<Object> call) {
				// Runs synchronously on the caller's thread when the API method is invoked.
				return execute(call);
			}
		};
	}

	/** Executes the call and returns its body, or throws {@link ServiceCallException} (undeclared here). */
	private static Object execute(Call<Object> call) {
		String url = call.request().url().toString();
		Response<Object> response;
		try {
			response = call.execute();
		} catch (IOException e) {
			// The message matches that of Retrofit.executeServiceCall.
			throw sneakyThrow(new ServiceCallException("Service call to " + url + " failed: " + e.getMessage(), e));
		}
		if (!response.isSuccessful()) {
			String errorBody = null;
			try (okhttp3.ResponseBody body = response.errorBody()) {
				if (body != null) {
					errorBody = body.string();
				}
			} catch (IOException e) {
				// The status code is reported without the body.
			}
			throw sneakyThrow(new ServiceCallException(url, response.code(), response.message(), errorBody));
		}
		// A body-less answer gives null here, where executeServiceCall gives an empty Optional.
		return response.body();
	}

	/**
	 * Throws the checked exception through {@link CallAdapter#adapt(Call)}, which cannot declare it; the API proxy passes
	 * it on unchanged as the API method declares it.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws E {
		// The cast to E is erased, so nothing checks it at runtime. If the API method does not
		// declare the exception, the Java proxy wraps it in an UndeclaredThrowableException.
		throw (E) throwable;
	}
}
