/*
 * Builds portfolio overview results for a time range and manages manual quality-goal assessments
 * for portfolio entries, exposed under the portfolio overview REST path. A stored descriptor or an
 * unsaved preview descriptor supplies start and end points, which are resolved once to epoch
 * milliseconds. Each project returned by ProjectService is then scanned for portfolio entry
 * options, and each entry becomes one result carrying a findings assessment and a task summary for
 * the chosen branch. The manual assessment methods each open the project's manual assessment index
 * and hand the call to it; apart from the injected resource context, no state is kept between
 * calls.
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
import com.melnevo.index.portfolio.PortfolioOverviewDescriptor;
import com.melnevo.index.portfolio.PortfolioOverviewIndex;
import com.melnevo.index.portfolio.PortfolioPointInTime;
import com.melnevo.index.portfolio.QualityGoalManualAssessment;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.service.admin.ProjectService;
import com.melnevo.service.base.TimeRangeResourceServiceBase;
import com.melnevo.service.tasks.TaskSummaryService;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.uniformpath.UniformPath;

@Path("api/quality-reports/portfolio-overview")
public class PortfolioOverviewService extends TimeRangeResourceServiceBase implements IPortfolioOverviewService {

    /**
     * Injected by JAX-RS; getPortfolioData looks up ProjectService through it so that service is
     * supplied by the runtime.
     */
    @Context
    private ResourceContext resourceContext;

    @Override
    public List<ProjectPortfolioResult> getPortfolioOverviewData(UUID overviewId) throws StorageException {
        // Looks up the saved descriptor by id in the global index; an unknown id becomes a 404
        // through NotFoundException.
        PortfolioOverviewIndex overviewIndex = getIndexLayer().openGlobalIndex(PortfolioOverviewIndex.class);
        Optional<PortfolioOverviewDescriptor> descriptor = overviewIndex.getPortfolioOverview(overviewId);
        if (descriptor.isEmpty()) {
            throw new NotFoundException("Portfolio overview not found: " + overviewId);
        }
        return getPortfolioData(descriptor.get().getConfig().startDate, descriptor.get().getConfig().endDate);
    }

    @Override
    public List<ProjectPortfolioResult> getPortfolioOverviewPreview(PortfolioOverviewDescriptor descriptor) throws StorageException {
        // Preview takes the descriptor as given, with no index lookup, so an unsaved configuration
        // can be evaluated and no 404 is possible here.
        return getPortfolioData(descriptor.getConfig().startDate, descriptor.getConfig().endDate);
    }

    /**
     * Produces one result per portfolio entry option across the projects listed by ProjectService;
     * projects without such options contribute nothing, so the list may be empty.
     */
    private List<ProjectPortfolioResult> getPortfolioData(PortfolioPointInTime start, PortfolioPointInTime end) throws StorageException {
        // Both points are resolved once, before the loop, so every project and entry is measured
        // against the same pair of timestamps.
        long baseline = start.resolveToEpochMs();
        long end_ = end.resolveToEpochMs();

        ProjectService projectService = resourceContext.getResource(ProjectService.class);
        List<ProjectInfo> projectInfos = projectService.getAllProjects(false, true);

        List<ProjectPortfolioResult> results = new ArrayList<>();
        for (ProjectInfo projectInfo : projectInfos) {
            ProjectOptionIndex optionIndex =
                    getIndexLayer().openProjectIndex(projectInfo, ProjectOptionIndex.class, null);
            // All options of the project are read from its option index; multi-options appear here
            // keyed by option name plus a selector.
            Map<String, IOption> allOptions = ProjectOptionRegistry.getInstance().getOptions("<p>", optionIndex);

            for (Map.Entry<String, IOption> mapEntry : allOptions.entrySet()) {
                // Only PortfolioEntryOption values yield results; a project holding three entry
                // options adds three results.
                if (mapEntry.getValue() instanceof PortfolioEntryOption entry) {
                    // The selector part of the key becomes the entry name shown in the result, and
                    // the assertion requires every entry option key to carry one.
                    String selector = OptionRegistryBase.extractOptionNameAndSelector(mapEntry.getKey()).getSecond();
                    CCSMAssert.isNotNull(selector, () -> "Multi-option key must have a selector: " + mapEntry.getKey());
                    results.add(createPortfolioResult(baseline, end_, selector, entry, projectInfo));
                }
            }
        }
        return results;
    }

    @Override
    public List<QualityGoalManualAssessment> getPortfolioManualAssessments(PublicProjectId projectId, UUID entryId) throws StorageException {
        // Each manual assessment method opens the project's index anew per call and leaves all
        // storage behaviour to PortfolioManualAssessmentIndex.
        return openManualAssessmentIndex(projectId).getAllAssessments(entryId);
    }

    @Override
    public void addPortfolioManualAssessment(PublicProjectId projectId, UUID entryId, QualityGoalManualAssessment manualAssessment) throws StorageException {
        openManualAssessmentIndex(projectId).addAssessment(entryId, manualAssessment);
    }

    @Override
    public void removePortfolioManualAssessment(PublicProjectId projectId, UUID entryId, QualityGoalManualAssessment manualAssessment) throws StorageException {
        openManualAssessmentIndex(projectId).removeAssessment(entryId, manualAssessment);
    }

    @Override
    public void updatePortfolioSelectedManualAssessment(PublicProjectId projectId, UUID entryId, QualityGoalManualAssessment manualAssessment) throws StorageException {
        openManualAssessmentIndex(projectId).setSelectedManualAssessment(entryId, manualAssessment);
    }

    /**
     * Both commits use the same resolved branch and differ only in timestamp, so the assessment
     * compares the branch at the start and end points.
     */
    private ProjectPortfolioResult createPortfolioResult(long baseline, long end, String entryName, PortfolioEntryOption entry, ProjectInfo projectInfo)
            throws StorageException {
        PublicProjectId projectId = projectInfo.getPrimaryPublicId();
        String resolvedBranch = resolveEntryBranch(entry, projectInfo);
        CommitDescriptor startCommit = new CommitDescriptor(resolvedBranch, baseline);
        CommitDescriptor endCommit = new CommitDescriptor(resolvedBranch, end);
        UniformPath uniformPath = entry.getUniformPath();
        FindingsQualityGoalAssessment goalAssessment =
                calculateAssessment(projectId, entryName, entry.getEntryId(), startCommit, endCommit, entry.qualityGoal, uniformPath);
        // The task summary uses only the commit timestamps, so it covers all tasks of the project
        // regardless of the entry's branch or path.
        PortfolioTaskSummary taskSummary = getTaskSummary(projectId, startCommit, endCommit);
        // The entry UUID is turned into a string for the result record.
        return new ProjectPortfolioResult(projectId, getAnalysisProfileName(projectId), entry.getEntryId().toString(),
                entryName, resolvedBranch, uniformPath, goalAssessment, taskSummary);
    }

    private FindingsQualityGoalAssessment calculateAssessment(PublicProjectId publicProjectId, String entryName,
            UUID entryId,
            CommitDescriptor start, CommitDescriptor end, EQualityGoal criteria, UniformPath path) throws StorageException {
        // calculateFindingsInfo runs on the goal object before it is wrapped, so the assessment is
        // built from an already computed findings state.
        PortfolioFindingsQualityGoal portfolioFindingsQualityGoal =
                new PortfolioFindingsQualityGoal(publicProjectId, serviceInfo, entryName, entryId, criteria, path);
        portfolioFindingsQualityGoal.calculateFindingsInfo(start, end);
        return new FindingsQualityGoalAssessment(portfolioFindingsQualityGoal);
    }

    /**
     * Branch precedence is the entry's own branch, then the project's preselected UI branch, then
     * its default branch; an entry with an empty branch and no preselected branch falls through to
     * the default branch.
     */
    private static String resolveEntryBranch(PortfolioEntryOption entry, ProjectInfo projectInfo) {
        if (!entry.branch.isEmpty()) {
            return entry.branch;
        }
        if (projectInfo.getPreselectedUIBranch() != null) {
            return projectInfo.getPreselectedUIBranch();
        }
        return projectInfo.getDefaultBranch();
    }

    private PortfolioManualAssessmentIndex openManualAssessmentIndex(PublicProjectId projectId) throws StorageException {
        // Resolves the project's storage system from the public id and opens its manual assessment
        // index there.
        return getProjectStorageSystem(projectId).openProjectIndex(PortfolioManualAssessmentIndex.class, null);
    }

    /**
     * Reads the analysis profile name of the default code scope from the project's configuration.
     */
    private String getAnalysisProfileName(PublicProjectId publicId) throws StorageException {
        return ProjectConfigurationUtils.getProjectConfiguration(publicId, getIndexLayer())
                .getAnalysisProfileName(CodeScopeAware.DEFAULT_CODE_SCOPE);
    }

    /**
     * Counts created tasks through TaskSummaryService.wasCreatedBetween and groups by status only
     * the tasks whose last status update lies in the half-open window from start to end.
     */
    private PortfolioTaskSummary getTaskSummary(PublicProjectId publicId, CommitDescriptor start,
            CommitDescriptor end) throws StorageException {
        TaskIndex taskIndex = getIndexLayer().openProjectIndex(publicId, TaskIndex.class, null);
        List<Task> allTasks = taskIndex.getAllTasks();
        long numCreated = allTasks.stream()
                .filter(task -> TaskSummaryService.wasCreatedBetween(task, start.getTimestamp(), end.getTimestamp()))
                .count();
        // The window includes start and excludes end: with start 1000 and end 2000, an update at
        // 1000 is counted and one at 2000 is not.
        Function<Task, Boolean> mapFilter =
                task -> task.getLastStatusUpdate() >= start.getTimestamp() && task.getLastStatusUpdate() < end.getTimestamp();
        return new PortfolioTaskSummary(numCreated, TaskSummaryService.toFilteredStatusCountMap(allTasks, mapFilter));
    }

    public record ProjectPortfolioResult(@JsonProperty PublicProjectId projectId, @JsonProperty String analysisProfile,
                                         @JsonProperty String entryId, @JsonProperty String entryName, @JsonProperty String branch,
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
     * Task figures for one entry's time window: numberOfCreated comes from the stream count,
     * summaryByStatus from the filtered status count map.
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
