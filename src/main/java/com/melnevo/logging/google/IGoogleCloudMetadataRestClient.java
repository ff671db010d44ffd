package com.melnevo.logging.google;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import retrofit2.http.GET;
import retrofit2.http.Headers;

/**
 * Retrofit interface for the metadata server of a Google Compute Engine (or GKE) instance, relative to its
 * {@code computeMetadata/v1/} root. Each value is answered as plain text, and only to requests with the
 * {@code Metadata-Flavor: Google} header.
 */
public interface IGoogleCloudMetadataRestClient extends IRetrofitApi {

	/** Returns the ID of the project the instance runs in. */
	@Headers("Metadata-Flavor: Google")
	@GET("project/project-id")
	String getProjectId() throws ServiceCallException;

	/** Returns the zone of the instance as a path, e.g. {@code projects/123/zones/europe-west3-a}. */
	@Headers("Metadata-Flavor: Google")
	@GET("instance/zone")
	String getZone() throws ServiceCallException;

	/** Returns the name of the GKE cluster the instance belongs to (instance attribute {@code cluster-name}). */
	@Headers("Metadata-Flavor: Google")
	@GET("instance/attributes/cluster-name")
	String getClusterName() throws ServiceCallException;
}
