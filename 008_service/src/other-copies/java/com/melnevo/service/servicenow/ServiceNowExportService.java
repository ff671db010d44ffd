/*
 * REST endpoints for one project that hand its vulnerability data to ServiceNow. A caller first
 * requests an export, which returns an export ID and a page count. It then pulls pages by that ID
 * one call at a time: each read is recorded as an event in the export's stored meta info, and the
 * export data is deleted once the last page is handed out. A separate endpoint renders findings
 * and violations for one commit's branch as a downloadable Markdown file, together with the upload
 * status of required partitions.
 */
package com.melnevo.service.servicenow;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.servicenow.ServiceNowExportEvent;
import com.melnevo.index.servicenow.ServiceNowExportIndex;
import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.index.servicenow.ServiceNowExportSettingsOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.service.project.branch_tags.BranchTagsOption;
import com.melnevo.service.repository.ProjectBranchesService;
import com.melnevo.service.repository.RequiredPartitionsChecker;
import com.melnevo.service.servicenow.findings.ServiceNowFindingsExporter;
import com.melnevo.service.servicenow.software_composition.ServiceNowViolationsExporter;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.ServiceUnavailableException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NonNull;

/**
 * Implementation of the {@link IServiceNowExportService}.
 */
@Path("api/projects/{project}/service-now/export")
public class ServiceNowExportService extends ApiBase implements IServiceNowExportService {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Fails with 503 when the project's export is disabled, and with
	 * ServiceNowConfigurationException when the configured export project ID does not resolve,
	 * before any items are gathered. The response carries the export ID and page count that the
	 * caller needs for the paging endpoint.
	 */
	@Override
	public VulnerabilitiesExportRequestResponse requestExport()
			throws StorageException, ServiceNowConfigurationException {
		var projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);

		var settings = ServiceNowExportSettingsOption.getInstance(projectOptionIndex);
		if (!settings.isVulnerabilitiesExportEnabled()) {
			throw new ServiceUnavailableException(
					"Export for project " + serviceInfo.getPrimaryPublicId() + " is currently disabled.");
		}

		var serviceNowExportProjectId = ServiceNowServiceUtils.validateServiceNowExportProjectId(
				openGlobalIndex(ProjectIndex.class), serviceInfo.getPrimaryPublicId(),
				settings.getServiceNowExportProjectId());

		var serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		// Sorting gives the exporter a fixed branch order.
		var branches = CollectionUtils.sort(getRelevantBranches(projectOptionIndex));
		var exporter = new ServiceNowExporter(serverOptionIndex, getProjectStorageSystem(),
				serviceInfo.getPrimaryPublicId(), getIndexLayer());
		var exportMetaInfo = exporter.createExport(branches, serviceNowExportProjectId);
		return new VulnerabilitiesExportRequestResponse(
				ServiceNowServiceUtils.collectRelevantMelnevoInfo(serviceInfo, serverOptionIndex),
				exportMetaInfo.getProjectInfo(), exportMetaInfo.getId(),
				exportMetaInfo.getPages());
	}

	/**
	 * Returns the keys of the branch-tag map that populateBranchTags fills for the branches listed
	 * for the current user, using the project's branch tag option.
	 */
	private Set<String> getRelevantBranches(ProjectOptionIndex projectOptionIndex)
			throws StorageException {
		var projectRepositoryChangeIndex =
				openProjectIndex(ProjectRepositoryChangeIndex.class, null);

		var branchesInfo =
				ProjectBranchesService.getBranchesInfo(getPermissions(), true,
						projectRepositoryChangeIndex, getUser().getUsername());

		var branchTags = BranchTagsOption.getBranchTagsOption(projectOptionIndex);
		ProjectBranchesService.populateBranchTags(branchesInfo, branchTags.getBranchTagSupplier());

		return branchesInfo.getBranchTags().getKeys();
	}

	/**
	 * Hands out the next unread page of a stored export on each call. Throws NotFoundException for
	 * an unknown ID. Throws IllegalStateException when the meta info has no events, or when the
	 * page it points at is absent.
	 */
	@Override
	public VulnerabilityItemsResponse getVulnerabilities(String exportId) throws StorageException {
		var serviceNowExportIndex = openProjectIndex(ServiceNowExportIndex.class, null);
		var exportMetaInfo = serviceNowExportIndex.readMetaInfo(exportId);
		if (exportMetaInfo == null) {
			throw new NotFoundException("Could not find export with id " + exportId);
		}

		var lastEvent = exportMetaInfo.getLastEvent().orElse(null);
		if (lastEvent == null) {
			throw new IllegalStateException("No state stored for export with id " + exportId);
		}

		var serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		var instanceInfo = ServiceNowServiceUtils.collectRelevantMelnevoInfo(serviceInfo, serverOptionIndex);

		// A next page of -1 means nothing is pending, so the reply has no items and zero remaining
		// pages.
		var nextPage = exportMetaInfo.getNextPage().orElse(-1);
		if (nextPage == -1) {
			// export is already done - no pending fetches
			return new VulnerabilityItemsResponse(instanceInfo, exportMetaInfo.getProjectInfo(),
					Collections.emptyList(), 0);
		}

		var page = serviceNowExportIndex.readExportPage(exportId, nextPage);
		if (page == null) {
			throw new IllegalStateException("Page " + nextPage + " could not be found for export with id " + exportId);
		}

		// The READ event is stored with the meta info, and that meta info is where getNextPage is
		// read from on the following call.
		var readTimestamp = DateTimeUtils.millisNow();
		exportMetaInfo.addEvent(readTimestamp, ServiceNowExportEvent.EEventType.READ);
		serviceNowExportIndex.storeMetaInfo(exportId, exportMetaInfo);

		// Pages are numbered from zero. With 3 pages and next page 2, remaining is 3 - (2 + 1) =
		// 0, so this is the final read. With next page 0, the reply reports 2 remaining.
		var remainingPages = exportMetaInfo.getPages() - (nextPage + 1);
		if (remainingPages == 0) {
			// if the last page was read, we can delete the export
			try {
				// A failed deletion is only logged, so the caller still receives the last page.
				serviceNowExportIndex.deleteExportData(exportId);
			} catch (StorageException e) {
				LOGGER.error("Could not delete dat for export with id {}", exportId, e);
			}
		}

		return new VulnerabilityItemsResponse(instanceInfo, exportMetaInfo.getProjectInfo(), page.items(),
				remainingPages);
	}

	/**
	 * Builds the report for the latest actual commit at or before the requested one, and names the
	 * file after that commit's branch. An empty lookup means no such commit exists, which is
	 * reported as 404.
	 */
	@Override
	public Response getVulnerabilitiesMarkdown(UnresolvedCommitDescriptor unresolvedCommit)
			throws StorageException, ProjectConfigurationException {
		var commit = resolve(unresolvedCommit);
		var commitDescriptorIndex = openCommitDescriptorIndex();
		var actualCommit = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(commit, 0L);
		if (actualCommit.isEmpty()) {
			throw new NotFoundException("No valid commit found for branch " + unresolvedCommit.getBranchName());
		}

		var missingPartitions = fetchMissingPartitionInformation(actualCommit.get());
		var settings =
				ServiceNowExportSettingsOption.getInstance(openProjectIndex(ProjectOptionIndex.class, null));
		// Unlike requestExport, this neither checks the enabled flag nor fails on an unresolvable
		// export project ID. The project's own public ID is used instead, so the download still
		// works when the export is disabled or misconfigured.
		var serviceNowExportProjectId =
				ServiceNowServiceUtils.tryValidateServiceNowExportProjectId(
						openGlobalIndex(ProjectIndex.class), settings.getServiceNowExportProjectId()).orElse(
						serviceInfo.getPrimaryPublicId());
		var exportItems = fetchVulnerabilityItems(actualCommit.get(), serviceNowExportProjectId);

		var markdownContent = ServiceNowMarkdownExporter.createMarkdownContent(serviceInfo.getPrimaryPublicId().toString(),
				actualCommit.get().getBranchName(), missingPartitions, exportItems);
		var markdownFileName =
				"vulnerabilities-" + serviceInfo.getPrimaryPublicId() + "-" + actualCommit.get().getBranchName() + ".md";
		return ResponseUtils.getFileDownloadResponse(markdownContent, MoreMediaTypes.TEXT_MARKDOWN_TYPE, markdownFileName);
	}

	/**
	 * Reports, for each connector, whether uploads exist in the partitions the project
	 * configuration requires for this commit. The result feeds the upload status section of the
	 * Markdown.
	 */
	private List<RequiredPartitionsChecker.MissingPartitionInfo> fetchMissingPartitionInformation(CommitDescriptor commit)
			throws StorageException, ProjectConfigurationException {
		var initializationContext =
				new ConfigurationInitializationContext(getIndexLayer(),
						openGlobalIndex(ExternalCredentialsIndex.class));
		var checker = new RequiredPartitionsChecker(initializationContext, serviceInfo.getProjectStorageSystem());
		return checker.checkMissingPartitionUploads(commit);
	}

	/**
	 * Gathers items for the commit's branch name, with findings first and software composition
	 * violations appended. Both exporters receive the same export project ID.
	 */
	private @NonNull List<ServiceNowExportItem> fetchVulnerabilityItems(CommitDescriptor commit,
			PublicProjectId serviceNowExportProjectId)
			throws StorageException {
		var serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);

		var findingsExporter = new ServiceNowFindingsExporter(serverOptionIndex,
				getProjectStorageSystem(), serviceInfo.getPrimaryPublicId(), getIndexLayer());
		// Copied into an ArrayList so the violations can be appended to it.
		var exportItems = new ArrayList<>(
				findingsExporter.export(List.of(commit.getBranchName()), serviceNowExportProjectId));

		var violationsExporter = new ServiceNowViolationsExporter(serverOptionIndex,
				getProjectStorageSystem(), serviceInfo.getPrimaryPublicId());
		exportItems.addAll(violationsExporter.export(List.of(commit.getBranchName()), serviceNowExportProjectId));

		return exportItems;
	}
}
