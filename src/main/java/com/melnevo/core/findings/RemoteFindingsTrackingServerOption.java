package com.melnevo.core.findings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;

/**
 * Server option {@code findings.remote-tracking}: whether finding ids are taken over from a remote instance during
 * the analysis of a project, and the secret that authenticates this instance there.
 */
public class RemoteFindingsTrackingServerOption implements IOption {

	/**
	 * Changing this value breaks Java deserialization of option values serialized before.
	 */
	private static final long serialVersionUID = 1L;

	/** Whether remote findings tracking is enabled. */
	@JsonProperty("enabled")
	public boolean enabled = false;

	/** The secret sent (as bearer token) with each request to the remote instance. */
	@JsonProperty("sharedSecret")
	public String sharedSecret = "";
}
