package com.melnevo.core.authenticate.github;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;

import org.conqat.lib.commons.string.StringUtils;

/**
 * Server multi-option {@value #OPTION_ID}: one entry per GitHub App this server acts as, on github.com or a GitHub
 * Enterprise Server.
 */
public class GitHubApplicationDescription implements IOption {

	/**
	 * Options are serialized, and a fixed id keeps stored entries readable.
	 */
	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "github.app";

	/** The URL of github.com, whose API has its own host. */
	private static final String GITHUB_COM_URL = "https://github.com/";

	/** The id GitHub gave the app. */
	@JsonProperty("appId")
	public String appId = "";

	/** The URL of the GitHub server, e.g. {@code https://github.com/}. */
	@JsonProperty("serverUrl")
	public String serverUrl = GITHUB_COM_URL;

	/** The app's private key (PEM) that signs its JSON web tokens. */
	@JsonProperty("privateKey")
	public String privateKey = "";

	/** The secret that GitHub signs the app's webhook deliveries with; empty if none is set. */
	@JsonProperty("webhookSecret")
	public String webhookSecret = "";

	/** Whether the repositories of the app's installations are shown to users who are no collaborators. */
	@JsonProperty("skipCollaboratorCheck")
	public boolean skipCollaboratorCheck;

	/** Returns the base URL of the server's REST API, ending with a slash. */
	public String getApiUrl() {
		String url = StringUtils.ensureEndsWith(serverUrl, "/");
		// The comparison is exact, so only this spelling, with or without the final slash, gets
		// the separate API host.
		if (url.equals(GITHUB_COM_URL)) {
			return "https://api.github.com/";
		}
		// Other servers serve the API below their own URL, so a server URL ending in "x/" gives
		// "x/api/v3/".
		return url + "api/v3/";
	}
}
