package com.melnevo.core.authenticate.github.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.dto.InstallationRepositories;
import com.melnevo.core.rest.client.IRetrofitApi;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The calls of the GitHub REST API that a GitHub App makes as itself or as one of its installations. */
public interface IGitHubAppApi extends IRetrofitApi {

	/** Lists the app's installations; authorized with the app's JSON web token. */
	@GET("app/installations")
	List<Installation> listInstallations(@Header("Authorization") String authorization, @Query("per_page") int perPage,
			@Query("page") int page) throws ServiceCallException;

	/** Creates an access token of the installation; authorized with the app's JSON web token. */
	@POST("app/installations/{id}/access_tokens")
	AccessToken createInstallationToken(@Header("Authorization") String authorization, @Path("id") long installationId)
			throws ServiceCallException;

	/** Lists a page of the repositories the installation reaches; authorized with its access token. */
	@GET("installation/repositories")
	InstallationRepositories listInstallationRepositories(@Header("Authorization") String authorization,
			@Query("per_page") int perPage, @Query("page") int page) throws ServiceCallException;

	/** An installation of the app. */
	record Installation(@JsonProperty("id") long id) {
	}

	/** An installation access token with the time it expires (ISO 8601). */
	record AccessToken(@JsonProperty("token") String token, @JsonProperty("expires_at") String expiresAt) {
	}
}
