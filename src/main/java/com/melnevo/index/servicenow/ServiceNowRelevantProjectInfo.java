package com.melnevo.index.servicenow;

import java.io.Serializable;
import java.util.Map;

import org.conqat.engine.index.shared.PublicProjectId;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The project information that accompanies every part of a ServiceNow export.
 *
 * @param projectId  the primary public id of the exported project
 * @param properties the custom properties configured for the project
 */
public record ServiceNowRelevantProjectInfo(@JsonProperty("projectId") PublicProjectId projectId,
		@JsonProperty("properties") Map<String, String> properties) implements Serializable {
}
