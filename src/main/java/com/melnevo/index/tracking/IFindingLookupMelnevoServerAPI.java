package com.melnevo.index.tracking;

import java.net.URI;
import java.util.List;

import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.report.BloomFilterDto;

import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** Client of the finding lookup routes of a remote instance. */
public interface IFindingLookupMelnevoServerAPI {

	/** Looks up the ids of the remote project's findings tracked at the commit, one result per request entry. */
	@POST("api/projects/{project}/findings-lookup/")
	Call<List<FindingLookupResult>> lookupFindings(@Path("project") PublicProjectId project,
			@Query("t") UnresolvedCommitDescriptor commit, @Body FindingLookupRequest request);

	/** Returns the Bloom filter of all finding ids of the remote project (no body if none are indexed). */
	@GET("api/projects/{project}/findings-lookup/finding-id-bloom-filter")
	Call<BloomFilterDto> getFindingIdBloomFilter(@Path("project") PublicProjectId project);

	/**
	 * Creates the client for the instance at the URL, authenticating with the shared secret as bearer token; a request
	 * that cannot reach the instance is retried for the {@link RemoteTrackingCircuitBreaker#EXPECTED_REMOTE_DOWNTIME}.
	 */
	static IFindingLookupMelnevoServerAPI generateMelnevoServerInterface(URI instanceUrl, Logger logger,
			String sharedSecret) {
		// toASCIIString encodes non-ASCII characters of the URL.
		String baseUrl = instanceUrl.toASCIIString();
		// Relative routes resolve against the base URL; without a trailing slash its last segment
		// would be replaced, so a base ending in "/app" would lose "app".
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}
		return Retrofit.builder(baseUrl).withBearerAuthentication(sharedSecret).withInteractionLogger(logger)
				.withRetries(RemoteTrackingCircuitBreaker.EXPECTED_REMOTE_DOWNTIME)
				.create(IFindingLookupMelnevoServerAPI.class);
	}
}
