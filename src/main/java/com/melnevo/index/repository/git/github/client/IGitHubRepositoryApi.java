package com.melnevo.index.repository.git.github.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubBranch;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The calls of the GitHub REST API on one repository, authorized with an installation's access token. */
public interface IGitHubRepositoryApi extends IRetrofitApi {

	/** Returns the repository. */
	@GET("repos/{owner}/{name}")
	RepositoryInfo getRepository(@Path("owner") String owner, @Path("name") String name) throws ServiceCallException;

	/** Returns the bytes of code per language. */
	@GET("repos/{owner}/{name}/languages")
	Map<String, Long> getLanguages(@Path("owner") String owner, @Path("name") String name)
			throws ServiceCallException;

	/** Lists a page of the branches. */
	@GET("repos/{owner}/{name}/branches")
	List<GitHubBranch> listBranches(@Path("owner") String owner, @Path("name") String name,
			@Query("per_page") int perPage, @Query("page") int page) throws ServiceCallException;

	/** Lists a page of the pull requests in the state. */
	@GET("repos/{owner}/{name}/pulls")
	List<GitHubPullRequest> listPullRequests(@Path("owner") String owner, @Path("name") String name,
			@Query("state") String state, @Query("per_page") int perPage, @Query("page") int page)
			throws ServiceCallException;

	/** Returns the pull request with the number. */
	@GET("repos/{owner}/{name}/pulls/{number}")
	GitHubPullRequest getPullRequest(@Path("owner") String owner, @Path("name") String name,
			@Path("number") long number) throws ServiceCallException;

	/** Creates a check run. */
	@POST("repos/{owner}/{name}/check-runs")
	CheckRun createCheckRun(@Path("owner") String owner, @Path("name") String name, @Body CheckRun checkRun)
			throws ServiceCallException;

	/** Answers 204 if the user is a collaborator of the repository, else 404. */
	@GET("repos/{owner}/{name}/collaborators/{user}")
	Call<Void> checkCollaborator(@Path("owner") String owner, @Path("name") String name, @Path("user") String user);

	/** A repository with its default branch and the URL it is cloned from. */
	record RepositoryInfo(@JsonProperty("full_name") String fullName,
			@JsonProperty("default_branch") String defaultBranch, @JsonProperty("clone_url") String cloneUrl) {
	}
}
