package com.melnevo.service.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.index.servicenow.ServiceNowRelevantProjectInfo;

import java.util.List;

/**
 * Information about a ServiceNow export.
 *
 * @param projectInfo Information about the project
 * @param results     the ServiceNow items
 */
public record ServiceNowExportInfo(
		@JsonProperty("projectInfo") ServiceNowRelevantProjectInfo projectInfo,
		@JsonProperty("results") List<ServiceNowExportItem> results) {


}
