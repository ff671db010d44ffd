package com.melnevo.service.framework.util;

import com.melnevo.service.framework.versioning.LegacyApi;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Method;
import java.util.function.BiFunction;

/**
 * Utilities for dealing with services that use the legacy API of returning only a plain text result of either "success"
 * for successful calls or "failure" otherwise.
 */
public class LegacyApiUtils {

	/** String to signal a successful call in plain text responses. */
	public static final String SUCCESS_STRING = "success";

	/** String to signal a failed call in plain text responses. */
	public static final String FAILURE_STRING = "failure";

	/** Generates a response for a successful API call (status code 200) that returns the "success" {@link String}. */
	public static Response plainTextSuccess() {
		return plainText(SUCCESS_STRING);
	}

	/** Generates a response for a successful API call (status code 200) that returns the given {@code text}. */
	public static Response plainText(String text) {
		return Response.ok(text, MediaType.TEXT_PLAIN).build();
	}

	/**
	 * The method or its surrounding class is annotated with {@link LegacyApi} and can therefore return a plain text
	 * {@link String} with a success status code and an exception mapper must return a plain text response with the
	 * "failure" {@link String} instead of returning the exception message.
	 */
	public static boolean isLegacyApi(Method method) {
		return ServiceAnnotationUtils.getMethodOrClassAnnotation(LegacyApi.class, method) != null;
	}

	/**
	 * Takes care of the common boilerplate of fetching a REST resource and calling the given {@code apiCall} on it.
	 * Will generate a {@link #plainTextSuccess()} response if the given {@code apiCall} did not throw any exceptions.
	 */
	@SafeVarargs
	public static <T, E extends Throwable> Response apiCallWithSuccess(Class<T> resourceClass,
																	   ResourceContext resourceContext,
																	   ApiVoidCall<T, E> apiVoidCall,
																	   ExceptionWrapper<?, E>... exceptionWrappers)
			throws E {

		// The null result of the void call is thrown away, and the success text is returned only
		// when no exception escaped.
		apiCallWithResult(resourceClass, resourceContext, apiVoidCall.toApiCall(), exceptionWrappers);
		return plainTextSuccess();
	}

	/**
	 * Takes care of the common boilerplate of fetching a REST resource and calling the given {@code apiCall} on it for
	 * a result of type {@code R}.
	 */
	@SafeVarargs
	public static <T, R, E extends Throwable> R apiCallWithResult(Class<T> resourceClass, ResourceContext resourceContext, ApiCall<T, R, E> apiCall, ExceptionWrapper<?, E>... exceptionWrappers)
			throws E {
		// The resource comes from the JAX-RS context, so it receives injection and is not created
		// directly with new.
		T resource = resourceContext.getResource(resourceClass);

		try {
			return apiCall.call(resource);
		} catch (Throwable e) {
			// Wrappers are tried in the given order, and the first one that matches throws, so
			// later wrappers are never reached for that exception.
			for (ExceptionWrapper<?, E> exceptionWrapper : exceptionWrappers) {
				if (exceptionWrapper.canHandle(e)) {
					exceptionWrapper.wrapAndRethrow(e);
				}
			}
			//Java doesn't know that there are no other exceptions so we need to make sure by manually casting
			throw (E) e;
		}
	}

	/**
	 * A generic representation of a resource's API call, both returning result and throwing runtime and checked
	 * exceptions.
	 */
	public interface ApiCall<T, R, E extends Throwable> {

		/** Executes the given api call on the resource of type {@code T} and returns the result of type {@code R}. */
		R call(T resource) throws E;
	}

	/** A generic representation of a resource's API call, both returning no result and checked exceptions. */
	public interface ApiVoidCall<T, E extends Throwable> {

		/** Executes the given api call on the resource of type {@code T}. */
		void call(T resource) throws E;

		/** Converts the void call to a call with a {@code null} result. */
		default ApiCall<T, Void, E> toApiCall() {
			// Adapts a void call to the result-returning form, so both paths share one
			// exception-wrapping implementation.
			return resource -> {
				call(resource);
				return null;
			};
		}
	}

	/**
	 * Defines which checked and runtime exceptions can be wrapped into which runtime exceptions when calling an
	 * {@link ApiCall}.
	 *
	 * @param <Caught> the exception type that can be caught by calling
	 *                 {@link #canHandle(Throwable)}.
	 * @param <Thrown> the exception type that may be thrown by wrapping a {@code Caught exception}.
	 */
	public static class ExceptionWrapper<Caught extends Throwable, Thrown extends Throwable> {

		/** The type of exception this exception wrapper takes as a parameter. */
		private final Class<Caught> caughtThrowableClass;

		/**
		 * The function transforming a caught exception into a runtime exception. If there is no function, checked
		 * exceptions cannot be thrown by following the designs usages.
		 */
		private BiFunction<String, Caught, RuntimeException> runtimeExceptionWrapper;

		/**
		 * Private, so instances come only from the factory methods, which always set the wrapper
		 * function.
		 */
		private ExceptionWrapper(Class<Caught> caughtThrowableClass) {
			this.caughtThrowableClass = caughtThrowableClass;
		}

		/** Wraps the given runtime {@code caughtClass} throwable into a runtime exception created by {@code wrapper}. */
		public static <Caught extends Throwable, Thrown extends Throwable> ExceptionWrapper<Caught, Thrown> wrapRuntimeException(
				Class<Caught> caughtClass,
				BiFunction<String, Caught, RuntimeException> wrapper) {

			ExceptionWrapper<Caught, Thrown> exceptionWrapper = new ExceptionWrapper<>(caughtClass);
			exceptionWrapper.runtimeExceptionWrapper = wrapper;
			return exceptionWrapper;
		}

		/** Whether or not this exception handler can handle the given {@link Throwable}. */
		private boolean canHandle(Throwable e) {
			return caughtThrowableClass.isInstance(e);
		}

		/**
		 * Takes the given {@link Throwable} and wraps it into the corresponding RuntimeException by calling
		 * its matching {@link #runtimeExceptionWrapper}.
		 */
		private void wrapAndRethrow(Throwable e) {
			Caught caught = caughtThrowableClass.cast(e);
			// The new exception gets the caught message as its message and the caught exception as
			// its cause, so the original stack trace is kept.
			throw runtimeExceptionWrapper.apply(caught.getMessage(), caught);
		}
	}

	/** Specifies how to handle a {@link NotFoundException} as a {@link BadRequestException}. */
	public static <E extends Throwable> ExceptionWrapper<NotFoundException, E> wrapNotFoundInBadRequest() {
		// Lets a missing sub-resource show up to clients as 400 instead of 404.
		return ExceptionWrapper.wrapRuntimeException(NotFoundException.class, BadRequestException::new);
	}
}
