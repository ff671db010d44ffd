package com.melnevo.core.rest.client;

/**
 * Marker for the Retrofit interfaces of outside REST APIs that are created with {@link Retrofit#builder(String)}. Their
 * methods return the response object directly and declare
 * {@link com.melnevo.commons.service.client.ServiceCallException}, which is thrown when the call fails.
 */
public interface IRetrofitApi {
	// Marker only.
}
