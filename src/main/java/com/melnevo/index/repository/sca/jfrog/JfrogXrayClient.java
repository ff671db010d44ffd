package com.melnevo.index.repository.sca.jfrog;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.string.StringUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.repository.sca.IgnoreViolationRequest;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The client of a JFrog platform (Artifactory with Xray) at the URL of an account, authenticated with the account's
 * password as access token: the builds that Artifactory knows with their build info, the violations that Xray reports
 * for them, and Xray's ignore rules.
 */
public class JfrogXrayClient {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The project key of the default project, which the Xray API does not take. */
	private static final String DEFAULT_PROJECT_KEY = "default";

	private final IXrayApi client;

	/** Constructor for the platform at the URL with the access token. */
	public JfrogXrayClient(String uri, String password) {
		String baseUrl = StringUtils.ensureEndsWith(uri, "/");
		// The account password is sent as a bearer token, and the interactions are logged through
		// LOGGER.
		client = Retrofit.builder(baseUrl).withBearerAuthentication(password).withInteractionLogger(LOGGER)
				.create(IXrayApi.class);
	}

	/** Returns the API client. */
	public IXrayApi getClient() {
		return client;
	}

	/** Returns the project key that Xray API calls take for the external project key (empty for the default). */
	public static String determineXrayApiProjectKey(String externalProjectKey) {
		// Null, blank and "default" (after trimming) give "". For example, " default " becomes ""
		// and " proj " becomes "proj". The comparison is case-sensitive, so "Default" is passed
		// on.
		if (externalProjectKey == null || externalProjectKey.isBlank()
				|| DEFAULT_PROJECT_KEY.equals(externalProjectKey.trim())) {
			return "";
		}
		return externalProjectKey.trim();
	}

	/** The calls of the JFrog REST API. */
	public interface IXrayApi extends IRetrofitApi {

		/** Creates an ignore rule; the reason phrase of the answer names the id of the new rule. */
		@POST("xray/api/v1/ignore_rules")
		Call<ResponseBody> createIgnoreRule(@Body IgnoreRuleRequest request, @Query("projectKey") String projectKey);

		/** Deletes the ignore rule. */
		@DELETE("xray/api/v1/ignore_rules/{id}")
		Call<ResponseBody> deleteIgnoreRule(@Path("id") String ruleId, @Query("projectKey") String projectKey);

		/** Returns the builds: {@code {"builds": [{"uri": "/<name>"}]}}. */
		@GET("artifactory/api/build")
		JsonNode getBuilds() throws ServiceCallException;

		/** Returns the runs of the build: {@code {"buildsNumbers": [{"uri": "/<number>", "started": …}]}}. */
		@GET("artifactory/api/build/{name}")
		JsonNode getBuildRuns(@Path("name") String buildName) throws ServiceCallException;

		/**
		 * Returns the build info of the run: {@code {"buildInfo": {"started": …, "vcs": [{"revision": …}],
		 * "modules": [{"dependencies": [{"id": …}]}]}}}.
		 */
		@GET("artifactory/api/build/{name}/{number}")
		JsonNode getBuildInfo(@Path("name") String buildName, @Path("number") String buildNumber)
				throws ServiceCallException;

		/**
		 * Returns the violations that Xray's watches found in the resources that the filters name:
		 * {@code {"violations": [{"issue_id": …, "type": …, "severity": …, "description": …,
		 * "infected_components": […]}]}}.
		 */
		@POST("xray/api/v1/violations")
		JsonNode getViolations(@Body Map<String, Object> filters) throws ServiceCallException;
	}

	/**
	 * The body of a request that creates an ignore rule on Xray.
	 *
	 * @param notes         why the violations are ignored
	 * @param ignoreFilters what the rule matches
	 */
	public record IgnoreRuleRequest(@JsonProperty("notes") String notes,
			@JsonProperty("ignore_filters") Map<String, List<?>> ignoreFilters) {

		/** Creates the Xray request of the ignore request: its vulnerabilities and components. */
		public static IgnoreRuleRequest forTsRequest(IgnoreViolationRequest request) {
			// Components go to Xray as {"name": id} objects, while vulnerabilities go as plain
			// ids: "c1" becomes {"name": "c1"}.
			List<Map<String, String>> components = request.components().stream()
					.map(component -> Map.of("name", component)).toList();
			// Map.of rejects null values. Both lists are never null, because the request's
			// constructor replaces null with empty lists.
			return new IgnoreRuleRequest(request.notes(),
					Map.of("vulnerabilities", request.vulnerabilities(), "components", components));
		}
	}
}
