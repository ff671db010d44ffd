/*
 * Implements the two-step export over a ServiceNowExportIndex whose stored meta info carries the
 * state between calls. requestExport checks the project setting, gathers the branch names, sorts
 * them and lets ServiceNowExporter create the export, returning its id and page count.
 * getVulnerabilities reads the meta info, takes its next page, records a READ event and stores the
 * meta info again. After the last page it deletes the export data. Calls after the last page
 * receive empty results with nothing remaining.
 */
package com.melnevo.service.servicenow;

import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.servicenow.ServiceNowExportEvent;
import com.melnevo.index.servicenow.ServiceNowExportIndex;
import com.melnevo.index.servicenow.ServiceNowExportMetaInfo;
import com.melnevo.index.servicenow.ServiceNowExportPage;
import com.melnevo.index.servicenow.ServiceNowExportSettingsOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.project.branch_tags.BranchTagsOption;
import com.melnevo.service.repository.BranchesInfo;
import com.melnevo.service.repository.ProjectBranchesService;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.ServiceUnavailableException;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.date.DateTimeUtils;

/** Exports data to ServiceNow. */
@Path("api/projects/{project}/service-now/export")
public class ServiceNowExportService extends ApiBase implements IServiceNowExportService {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public VulnerabilitiesExportRequestResponse requestExport() throws StorageException {
		ServiceNowExportSettingsOption settings = ServiceNowExportSettingsOption.getInstance(
				openProjectIndex(ProjectOptionIndex.class, null));
		// A disabled export fails with ServiceUnavailableException, which JAX-RS maps to 503,
		// before any branches are read.
		if (!settings.isVulnerabilitiesExportEnabled()) {
			throw new ServiceUnavailableException(
					"Export for project " + serviceInfo.getPrimaryPublicId() + " is currently disabled.");
		}
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		// Sorting turns the branch set into a list with a fixed order, independent of how the set
		// iterates.
		List<String> branches = CollectionUtils.sort(getRelevantBranches(projectOptionIndex));
		ServiceNowExporter exporter = new ServiceNowExporter(
				openGlobalIndex(ServerOptionIndex.class),
				getProjectStorageSystem(),
				serviceInfo.getPrimaryPublicId(),
				getIndexLayer());
		ServiceNowExportMetaInfo exportMetaInfo = exporter.createExport(branches);
		return new VulnerabilitiesExportRequestResponse(
				serviceInfo.getPrimaryPublicId(),
				exportMetaInfo.getId(),
				exportMetaInfo.getPages());
	}

	/**
	 * Builds branch information as visible to the current user and fills in the project's branch
	 * tags. It returns the key set of the branch-tag map as the branch names to export.
	 */
	private Set<String> getRelevantBranches(ProjectOptionIndex projectOptionIndex) throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(
				ProjectRepositoryChangeIndex.class, null);
		BranchesInfo branchesInfo = ProjectBranchesService.getBranchesInfo(getPermissions(), true,
				projectRepositoryChangeIndex,
				getUser().getUsername());
		BranchTagsOption branchTags = BranchTagsOption.getBranchTagsOption(projectOptionIndex);
		ProjectBranchesService.populateBranchTags(branchesInfo, branchTags.getBranchTagSupplier());
		return branchesInfo.getBranchTags().getKeys();
	}

	@Override
	public VulnerabilityItemsResponse getVulnerabilities(String exportId) throws StorageException {
		ServiceNowExportIndex serviceNowExportIndex = openProjectIndex(ServiceNowExportIndex.class, null);
		ServiceNowExportMetaInfo exportMetaInfo = serviceNowExportIndex.readMetaInfo(exportId);
		// An unknown export id answers 404 through NotFoundException.
		if (exportMetaInfo == null) {
			throw new NotFoundException("Could not find export with id " + exportId);
		}
		ServiceNowExportEvent lastEvent = exportMetaInfo.getLastEvent().orElse(null);
		// Meta info without any event is treated as an inconsistent state, not as an unknown
		// export.
		if (lastEvent == null) {
			throw new IllegalStateException("No state stored for export with id " + exportId);
		}
		// A missing next page is mapped to -1 and answered with empty results and 0 remaining. A
		// caller that keeps asking after the last part therefore gets no error.
		int nextPage = exportMetaInfo.getNextPage().orElse(-1);
		if (nextPage == -1) {
			return new VulnerabilityItemsResponse(new ServiceNowExportInfo(
					exportMetaInfo.getProjectInfo(),
					Collections.emptyList()), 0);
		}
		ServiceNowExportPage page = serviceNowExportIndex.readExportPage(exportId, nextPage);
		// The meta info names a page that is absent from the index, which is reported as an
		// inconsistent state.
		if (page == null) {
			throw new IllegalStateException("Page " + nextPage + " could not be found for export with id " + exportId);
		}
		long readTimestamp = DateTimeUtils.millisNow();
		// The READ event is stored before the response is built, so the part counts as read even
		// if the response never reaches the caller.
		exportMetaInfo.addEvent(readTimestamp, ServiceNowExportEvent.EEventType.READ);
		serviceNowExportIndex.storeMetaInfo(exportId, exportMetaInfo);
		// Page numbers start at zero. Example: with 3 pages and nextPage 0, remaining is 2; with
		// nextPage 2, remaining is 0 and the export data is deleted.
		int remainingPages = exportMetaInfo.getPages() - (nextPage + 1);
		if (remainingPages == 0) {
			// A failed deletion is only logged, because the page already read is still returned to
			// the caller.
			try {
				serviceNowExportIndex.deleteExportData(exportId);
			} catch (StorageException e) {
				LOGGER.error("Could not delete dat for export with id {}", exportId, e);
			}
		}
		return new VulnerabilityItemsResponse(
				new ServiceNowExportInfo(exportMetaInfo.getProjectInfo(), page.items()), remainingPages);
	}

}
