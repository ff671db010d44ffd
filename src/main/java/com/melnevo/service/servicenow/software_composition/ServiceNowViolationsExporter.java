package com.melnevo.service.servicenow.software_composition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.UnaryOperator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.index.servicenow.ServiceNowExportItem.EExclusionState;
import com.melnevo.index.servicenow.ServiceNowExportItem.FullQualifiedId;

/**
 * Collects the security violations of the latest builds on given branches of a project as ServiceNow export items.
 * A violation matched by an ignore rule is exported as excluded.
 */
public class ServiceNowViolationsExporter {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The storage system of the project. */
	private final ProjectStorageSystem projectStorageSystem;

	/** The project. */
	private final PublicProjectId primaryPublicProjectId;

	/** Constructor. */
	public ServiceNowViolationsExporter(ServerOptionIndex serverOptionIndex, ProjectStorageSystem projectStorageSystem,
			PublicProjectId primaryPublicProjectId) {
		this.projectStorageSystem = projectStorageSystem;
		this.primaryPublicProjectId = primaryPublicProjectId;
	}

	/** Returns the export items of the violations on the branches that the filter keeps. */
	public List<ServiceNowExportItem> export(List<String> branches, UnaryOperator<List<ServiceNowViolationItem>> filter)
			throws StorageException {
		// The filter receives the whole retrieved list before any mapping, so it may drop or
		// reorder items, as ServiceNowViolationDeduplicationFilter does.
		List<ServiceNowViolationItem> violationItems = filter
				.apply(new ServiceNowViolationsRetriever(projectStorageSystem, primaryPublicProjectId).retrieve(branches));
		List<ServiceNowExportItem> items = new ArrayList<>();
		for (ServiceNowViolationItem item : violationItems) {
			CompositionViolation violation = item.violation();
			// Without a vulnerability the description is the empty string, not null.
			String description = "";
			if (item.vulnerability() != null) {
				description = item.vulnerability().summary();
			}
			EExclusionState exclusionState = EExclusionState.NONE;
			// Only whether the list is empty matters here. One matching ignore rule is enough to
			// mark the item excluded, and the rules themselves are not inspected.
			if (!item.matchingExclusionRules().isEmpty()) {
				exclusionState = EExclusionState.EXCLUDED;
			}
			// The id pairs the project with the violation id. For vulnerability id V and component
			// C, the title reads "Vulnerability V in C".
			items.add(new ServiceNowExportItem(new FullQualifiedId(primaryPublicProjectId, violation.getId()),
					violation.getVulnerabilityId(),
					"Vulnerability " + violation.getVulnerabilityId() + " in " + violation.getComponent(), description,
					violation.severity, null, new HashMap<>(), null, exclusionState));
		}
		LOGGER.debug("Exporting {} violations of project {}.", items.size(), primaryPublicProjectId);
		return items;
	}
}
