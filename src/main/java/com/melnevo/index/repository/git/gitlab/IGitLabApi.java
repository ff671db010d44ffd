package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;

import java.util.List;
import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The calls of the GitLab REST API (v4) that the {@link GitLabClient} makes, relative to {@code <server>/api/v4/}. */
public interface IGitLabApi extends IRetrofitApi {

	/** Lists one page of the projects the token holder has at least the given access level in. */
	@GET("projects")
	List<GitLabProject> listProjects(@Query("min_access_level") int minAccessLevel, @Query("per_page") int perPage,
			@Query("page") int page) throws ServiceCallException;

	/** Returns the project with the id (numeric or URL-encoded path), with the token holder's permissions. */
	@GET("projects/{id}")
	GitLabProject getProject(@Path("id") String projectId) throws ServiceCallException;

	/** Returns the languages of the project with their share of its code in percent. */
	@GET("projects/{id}/languages")
	Map<String, Double> getLanguages(@Path("id") String projectId) throws ServiceCallException;

	/** Lists one page of the project's merge requests in the given state. */
	@GET("projects/{id}/merge_requests")
	List<GitLabMergeRequest> listMergeRequests(@Path("id") String projectId, @Query("state") String state,
			@Query("per_page") int perPage, @Query("page") int page) throws ServiceCallException;
}
