/*
 * Implements the portfolio overview REST service. For the overview it walks every project returned
 * by ProjectService and finds each PortfolioEntryOption instance in the project's options. Each
 * instance becomes one ProjectPortfolioResult: the time range is resolved to commits and moved
 * onto the entry's branch, a PortfolioFindingsQualityGoal is computed and wrapped in an
 * assessment, and a task summary is added. The manual-assessment endpoints each open the project's
 * PortfolioManualAssessmentIndex and delegate one call to it; the assessment later reads the
 * selected manual assessment from that same index. The two nested records are the JSON shapes
 * returned to clients.
 */
package com.melnevo.service.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;
import com.melnevo.index.portfolio.EQualityGoal;
import com.melnevo.index.portfolio.PortfolioManualAssessmentIndex;
import com.melnevo.index.portfolio.QualityGoalManualAssessment;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.service.admin.ProjectService;
import com.melnevo.service.base.TimeRangeResourceServiceBase;
import com.melnevo.service.tasks.TaskSummaryService;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * The service used to get portfolio overview information.
 */
@Path("api/quality-reports/portfolio-overview")
public class PortfolioOverviewService extends TimeRangeResourceServiceBase implements IPortfolioOverviewService {

	/**
	 * Injected by JAX-RS and used to obtain the ProjectService resource, so its project listing is
	 * reused here.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Retrieves the portfolio overview for projects within a specified time range.
	 */
	@Override
	public List<ProjectPortfolioResult> getPortfolioOverview(TimeIntervalBasedServiceQueryOptions timeRange)
			throws StorageException {
		ProjectService projectService = resourceContext.getResource(ProjectService.class);
		List<ProjectInfo> projectInfos = projectService.getAllProjects(false, true);
		List<ProjectPortfolioResult> results = new ArrayList<>();

		// Results come out in project order, then option-map order within a project. A project
		// without portfolio entries adds nothing, and no projects gives an empty list.
		for (ProjectInfo projectInfo : projectInfos) {
			ProjectOptionIndex projectOptionIndex = getIndexLayer().openProjectIndex(projectInfo,
					ProjectOptionIndex.class, null);
			Map<String, IOption> allOptions = ProjectOptionRegistry.getInstance().getOptions("<p>",
					projectOptionIndex);
			for (Map.Entry<String, IOption> mapEntry : allOptions.entrySet()) {
				// Only portfolio entries are taken; other options in the map are skipped.
				if (mapEntry.getValue() instanceof PortfolioEntryOption entry) {
					// Multi-option keys combine the option name with a selector, and the selector
					// is the entry's configured name, such as the default selector "Default". A
					// key without a selector fails the assertion.
					String selector = OptionRegistryBase.extractOptionNameAndSelector(mapEntry.getKey()).getSecond();
					CCSMAssert.isNotNull(selector, () -> "Multi-option key must have a selector: " + mapEntry.getKey());
					ProjectPortfolioResult result = createPortfolioResult(timeRange, selector, entry, projectInfo);
					results.add(result);
				}
			}
		}

		return results;
	}

	@Override
	public List<QualityGoalManualAssessment> getPortfolioManualAssessments(PublicProjectId projectId, UUID entryId)
			throws StorageException {
		// Returns the assessments stored in the project's manual assessment index under this entry
		// UUID.
		return openManualAssessmentIndex(projectId).getAllAssessments(entryId);
	}

	@Override
	public void addPortfolioManualAssessment(PublicProjectId projectId, UUID entryId,
			QualityGoalManualAssessment manualAssessment) throws StorageException {
		openManualAssessmentIndex(projectId).addAssessment(entryId, manualAssessment);
	}

	@Override
	public void removePortfolioManualAssessment(PublicProjectId projectId, UUID entryId,
			QualityGoalManualAssessment manualAssessment) throws StorageException {
		openManualAssessmentIndex(projectId).removeAssessment(entryId, manualAssessment);
	}

	@Override
	public void updatePortfolioSelectedManualAssessment(PublicProjectId projectId, UUID entryId,
			QualityGoalManualAssessment manualAssessment) throws StorageException {
		// Changes what PortfolioQualityGoalAssessment later reports as the entry's manual
		// assessment, since it reads the selected one from this same index.
		openManualAssessmentIndex(projectId).setSelectedManualAssessment(entryId, manualAssessment);
	}

	private ProjectPortfolioResult createPortfolioResult(TimeIntervalBasedServiceQueryOptions timeRange,
			String entryName, PortfolioEntryOption entry, ProjectInfo projectInfo) throws StorageException {
		PublicProjectId projectId = projectInfo.getPrimaryPublicId();
		// Both commits are resolved against the project's own storage, which is passed as a
		// supplier.
		CommitDescriptor startCommit = timeRange.resolveBaselineCommit(() -> getProjectStorageSystem(projectId));
		CommitDescriptor endCommit = timeRange.resolveEndCommit(() -> getProjectStorageSystem(projectId));

		String resolvedBranch = resolveEntryBranch(entry, projectInfo);

		// Only the timestamps are kept and the branch is replaced. Example: a range whose end
		// resolves to branch main at timestamp T, with an entry branch of release, gives
		// CommitDescriptor(release, T), so each entry is measured on its own branch at the same
		// times.
		startCommit = new CommitDescriptor(resolvedBranch, startCommit.getTimestamp());
		endCommit = new CommitDescriptor(resolvedBranch, endCommit.getTimestamp());

		UniformPath uniformPath = entry.getUniformPath();
		FindingsQualityGoalAssessment goalAssessment = calculateAssessment(projectId, entryName, entry.getEntryId(),
				startCommit, endCommit, entry.qualityGoal, uniformPath);
		// The task summary uses the same start and end, but only their timestamps, so it covers
		// the whole project regardless of the entry's branch and path.
		PortfolioTaskSummary taskSummary = getTaskSummary(projectId, startCommit, endCommit);

		return new ProjectPortfolioResult(projectId, getAnalysisProfileName(projectId), entry.getEntryId().toString(),
				entryName, resolvedBranch, uniformPath, goalAssessment, taskSummary);
	}

	private FindingsQualityGoalAssessment calculateAssessment(PublicProjectId publicProjectId, String entryName,
			UUID entryId, CommitDescriptor start, CommitDescriptor end, EQualityGoal criteria,
			UniformPath path) throws StorageException {
		// calculateFindingsInfo must run before the assessment is built, because the assessment's
		// base constructor evaluates the goal immediately.
		PortfolioFindingsQualityGoal portfolioFindingsQualityGoal = new PortfolioFindingsQualityGoal(publicProjectId,
				serviceInfo, entryName, entryId, criteria, path);
		portfolioFindingsQualityGoal.calculateFindingsInfo(start, end);
		return new FindingsQualityGoalAssessment(portfolioFindingsQualityGoal);
	}

	/**
	 * Resolves the branch to use for the entry's baseline and end commits, based on
	 * the option and project info:
	 * <ol>
	 * <li>If the entry defines an explicit branch in the option, it is used.</li>
	 * <li>If not, but the project info has a preselected UI branch, that is
	 * used.</li>
	 * <li>If neither is set, the default branch is used as the last resort.</li>
	 * </ol>
	 */
	private static String resolveEntryBranch(PortfolioEntryOption entry, ProjectInfo projectInfo) {
		// An empty string, the option's default, counts as no explicit branch.
		if (!entry.branch.isEmpty()) {
			return entry.branch;
		}

		if (projectInfo.getPreselectedUIBranch() != null) {
			return projectInfo.getPreselectedUIBranch();
		}

		return projectInfo.getDefaultBranch();
	}

	private PortfolioManualAssessmentIndex openManualAssessmentIndex(PublicProjectId projectId) throws StorageException {
		return getProjectStorageSystem(projectId).openProjectIndex(PortfolioManualAssessmentIndex.class, null);
	}

	private String getAnalysisProfileName(PublicProjectId publicId) throws StorageException {
		// Uses the analysis profile of the default code scope only.
		return ProjectConfigurationUtils.getProjectConfiguration(publicId, getIndexLayer())
				.getAnalysisProfileName(CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	private PortfolioTaskSummary getTaskSummary(PublicProjectId publicId, CommitDescriptor start, CommitDescriptor end)
			throws StorageException {
		TaskIndex taskIndex = getIndexLayer().openProjectIndex(publicId, TaskIndex.class, null);
		List<Task> allTasks = taskIndex.getAllTasks();

		// The created count and the status map use separate tests: creation is decided by
		// TaskSummaryService, status by the last status update below.
		long numCreated = allTasks.stream()
				.filter(task -> TaskSummaryService.wasCreatedBetween(task, start.getTimestamp(), end.getTimestamp()))
				.count();

		// The interval is half-open. With start 100 and end 200, a last status update at 100 is
		// counted and one at 200 is not; only matching tasks enter the per-status counts.
		Function<Task, Boolean> mapFilter = task -> task.getLastStatusUpdate() >= start.getTimestamp()
				&& task.getLastStatusUpdate() < end.getTimestamp();
		return new PortfolioTaskSummary(numCreated, TaskSummaryService.toFilteredStatusCountMap(allTasks, mapFilter));
	}

	/**
	 * Info about a project's portfolio option and its status.
	 */
	public record ProjectPortfolioResult(@JsonProperty PublicProjectId projectId,
										 @JsonProperty String analysisProfile,
										 @JsonProperty String entryId,
										 @JsonProperty String entryName,
										 @JsonProperty String branch,
										 @JsonProperty UniformPath path,
										 FindingsQualityGoalAssessment goalResult,
										 @JsonProperty PortfolioTaskSummary taskSummary) {
		@JsonProperty
		@Override
		public PublicProjectId projectId() {
			return projectId;
		}

		@JsonProperty
		@Override
		public String analysisProfile() {
			return analysisProfile;
		}

		@JsonProperty
		@Override
		public String entryId() {
			return entryId;
		}

		@JsonProperty
		@Override
		public String entryName() {
			return entryName;
		}

		@JsonProperty
		@Override
		public String branch() {
			return branch;
		}

		@JsonProperty
		@Override
		public UniformPath path() {
			return path;
		}

		@JsonProperty
		@Override
		public PortfolioTaskSummary taskSummary() {
			return taskSummary;
		}

	}

	/**
	 * Holds task figures for one project in the requested range: the number of tasks created in
	 * it, and counts per status of tasks whose last status update fell in it.
	 */
	public record PortfolioTaskSummary(@JsonProperty long numberOfCreated,
			@JsonProperty Map<ETaskStatus, Integer> summaryByStatus) {

		@JsonProperty
		@Override
		public long numberOfCreated() {
			return numberOfCreated;
		}

		@JsonProperty
		@Override
		public Map<ETaskStatus, Integer> summaryByStatus() {
			return summaryByStatus;
		}
	}
}
