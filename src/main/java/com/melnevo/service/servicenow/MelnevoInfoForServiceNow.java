package com.melnevo.service.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Melnevo instance as ServiceNow shows it.
 *
 * @param instanceName the display name of the instance
 * @param url          the base URL of the instance
 */
public record MelnevoInfoForServiceNow(@JsonProperty("instanceName") String instanceName,
		@JsonProperty("url") String url) {
}
