/*
 * Builds one ServiceNow export per createExport call and stores it in the project's export index
 * under a fresh random id. The code first collects the export items: findings come first, then
 * software composition violations, both from exporters built on the fields this class holds. The
 * paginator splits the items into pages. storePaginatedExport then wraps the page count and
 * project info in a meta info object, records an EXPORT event at the start time, and stores the
 * meta info before the pages. Both log lines exist only for tracing; they do not affect what is
 * stored.
 */
package com.melnevo.service.servicenow;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.servicenow.ServiceNowExportEvent;
import com.melnevo.index.servicenow.ServiceNowExportIndex;
import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.index.servicenow.ServiceNowExportMetaInfo;
import com.melnevo.index.servicenow.ServiceNowExportPage;
import com.melnevo.index.servicenow.ServiceNowRelevantProjectInfo;
import com.melnevo.service.servicenow.findings.ServiceNowFindingExclusionFilter;
import com.melnevo.service.servicenow.findings.ServiceNowFindingsExporter;
import com.melnevo.service.servicenow.software_composition.ServiceNowViolationDeduplicationFilter;
import com.melnevo.service.servicenow.software_composition.ServiceNowViolationsExporter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Main class of the ServiceNow exporter. Retrieves the relevant findings and violations and stores them as a
 * paginated export.
 */
public class ServiceNowExporter {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Used to read server configurations. */
	private final ServerOptionIndex serverOptionIndex;
	/** The storage system of the project. */
	private final ProjectStorageSystem projectStorageSystem;
	/** The unique identifier of the project. */
	private final PublicProjectId publicProjectId;
	/** The indexer layer, used to read local storages. */
	private final IndexLayer indexLayer;

	/**
	 * Only keeps references; each createExport call hands them to newly built findings and
	 * violations exporters.
	 */
	public ServiceNowExporter(
			ServerOptionIndex serverOptionIndex,
			ProjectStorageSystem projectStorageSystem, PublicProjectId publicProjectId,
			IndexLayer indexLayer
	) {
		this.serverOptionIndex = serverOptionIndex;
		this.projectStorageSystem = projectStorageSystem;
		this.publicProjectId = publicProjectId;
		this.indexLayer = indexLayer;
	}

	/**
	 * Retrieves all relevant data for the given branches and stores it as a new paginated export.
	 */
	public ServiceNowExportMetaInfo createExport(List<String> branches) throws StorageException {
		// Opened once per export and passed down, so the meta info and the pages are written to
		// the same index.
		ServiceNowExportIndex serviceNowExportIndex =
				projectStorageSystem.openProjectIndex(ServiceNowExportIndex.class, null);
		// A new random id per call means repeated exports of the same branches are stored side by
		// side rather than replacing each other.
		String exportId = UUID.randomUUID().toString();
		// Taken before any retrieval, so the EXPORT event records when the export began, not when
		// it was stored.
		long exportStartTimestamp = DateTimeUtils.millisNow();
		LOGGER.debug(
				"Started ServiceNow export with id {} for project {} at {}. " +
						"Includes branches: {}",
				exportId,
				publicProjectId,
				DateTimeUtils.getUiFormattedDateString(exportStartTimestamp),
				branches
		);
		// Retrieval can throw StorageException, which propagates before anything is written to the
		// export index.
		List<ServiceNowExportItem> vulnerabilityItems = retrieveVulnerabilities(branches);
		ServiceNowExportMetaInfo exportMetaInfo =
				storePaginatedExport(
						serviceNowExportIndex,
						exportId,
						exportStartTimestamp,
						vulnerabilityItems,
						ServiceNowResponseSizePaginator::paginate
				);
		// Used only for the completion log.
		long exportEndTimestamp = DateTimeUtils.millisNow();
		LOGGER.debug(
				"Finished ServiceNow export with id {} for project {} at {}. " +
						"Total number of vulnerability items: {}",
				exportId,
				publicProjectId,
				DateTimeUtils.getUiFormattedDateString(exportEndTimestamp),
				vulnerabilityItems.size()
		);
		return exportMetaInfo;
	}

	/**
	 * The paginator is a parameter so a test can control page splitting; createExport always
	 * passes the byte-size paginator.
	 */
	@VisibleForTesting
	ServiceNowExportMetaInfo storePaginatedExport(
			ServiceNowExportIndex serviceNowExportIndex,
			String exportId,
			long exportStartTimestamp,
			List<ServiceNowExportItem> vulnerabilityItems, IServiceNowPaginator paginator
	) throws StorageException {
		// The page count comes from the paginator; with no items the byte-size paginator yields
		// zero pages, and the meta info then reports 0.
		List<ServiceNowExportPage> pages = paginator.paginate(vulnerabilityItems);
		// The project info is read here, before any store call, so a missing project configuration
		// aborts the export before anything is written.
		ServiceNowExportMetaInfo exportMetaInfo =
				new ServiceNowExportMetaInfo(exportId, pages.size(), getRelevantProjectInfo(), new ArrayList<>());
		exportMetaInfo.addEvent(exportStartTimestamp, ServiceNowExportEvent.EEventType.EXPORT);
		// Stored before the pages are written.
		serviceNowExportIndex.storeMetaInfo(exportId, exportMetaInfo);
		serviceNowExportIndex.storeExportParts(exportId, pages);
		return exportMetaInfo;
	}

	/**
	 * Items keep their order: all findings first, then all violations, and pages follow that
	 * order.
	 */
	private List<ServiceNowExportItem> retrieveVulnerabilities(List<String> branches)
			throws StorageException {
		ServiceNowFindingsExporter findingsExporter =
				new ServiceNowFindingsExporter(serverOptionIndex, projectStorageSystem, publicProjectId,
						indexLayer);
		ServiceNowViolationsExporter violationsExporter =
				new ServiceNowViolationsExporter(serverOptionIndex, projectStorageSystem, publicProjectId);
		List<ServiceNowExportItem> exportItems = new ArrayList<>();
		exportItems.addAll(
				findingsExporter.export(branches,
						new ServiceNowFindingExclusionFilter(
								ServiceNowFindingExclusionFilter::noApprovedFalsePositives)
				)
		);
		exportItems.addAll(violationsExporter.export(branches, new ServiceNowViolationDeduplicationFilter()));
		return exportItems;
	}

	private ServiceNowRelevantProjectInfo getRelevantProjectInfo() throws StorageException {
		ProjectConfiguration projectConfiguration =
				ProjectUtils.retrieveProjectConfig(projectStorageSystem.openProjectIndex(MetaIndex.class,
						null));
		// Fails the export when the project meta index yields no configuration.
		CCSMAssert.isNotNull(projectConfiguration);
		return new ServiceNowRelevantProjectInfo(
				projectConfiguration.getPrimaryPublicId(),
				projectConfiguration.getProperties()
		);
	}

}
