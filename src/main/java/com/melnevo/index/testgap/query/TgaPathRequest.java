package com.melnevo.index.testgap.query;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.resource.VirtualCodePathUtils;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.IProjectId;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * A test gap request over a time interval for the methods below a uniform path: the methods at the end commit, assessed
 * against the baseline with the last executions of the coverage sources up to the end commit.
 */
public class TgaPathRequest implements ITgaRequest {

	/** The storage system of the project. */
	private final CommitResolvingStorageSystem storageSystem;

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** The coverage sources. */
	private final ITgaCoverageSourceParameter coverageSources;

	/** The baseline commit. */
	private final CommitDescriptor baselineCommit;

	/** The end commit. */
	private final CommitDescriptor endCommit;

	/** The uniform path whose methods are assessed. */
	private final UniformPath pathPrefix;

	/** The assessment type. */
	private final ETgaAssessmentType assessmentType;

	private TgaPathRequest(CommitResolvingStorageSystem storageSystem, IndexLayer indexLayer,
			ITgaCoverageSourceParameter coverageSources, CommitDescriptor baselineCommit,
			CommitDescriptor endCommit, UniformPath pathPrefix, ETgaAssessmentType assessmentType) {
		this.storageSystem = storageSystem;
		this.indexLayer = indexLayer;
		this.coverageSources = coverageSources;
		this.baselineCommit = baselineCommit;
		this.endCommit = endCommit;
		this.pathPrefix = pathPrefix;
		this.assessmentType = assessmentType;
	}

	/**
	 * Creates the request of the project; fails with a {@link BadRequestException} if the baseline lies after the end
	 * commit.
	 */
	public static TgaPathRequest createRequest(ITgaCoverageSourceParameter coverageSources,
			TimeIntervalBasedServiceQueryOptions timeInterval, TgaRequestQueryOptions requestOptions,
			ETgaAssessmentType assessmentType, IndexLayer indexLayer, IProjectId projectId)
			throws StorageException {
		CommitResolvingStorageSystem storageSystem = indexLayer.openProjectStorageSystem(projectId);
		CommitDescriptor endCommit = timeInterval.resolveEndCommit(() -> storageSystem);
		CommitDescriptor baselineCommit = timeInterval.resolveBaselineCommit(() -> storageSystem);
		// An interval that runs backwards is rejected as a client error.
		if (baselineCommit.getTimestamp() > endCommit.getTimestamp()) {
			throw new BadRequestException(
					"The baseline " + baselineCommit + " lies after the end commit " + endCommit + ".");
		}
		return new TgaPathRequest(storageSystem, indexLayer, coverageSources, baselineCommit, endCommit,
				requestOptions.getUniformPath(), assessmentType);
	}

	/** Creates the request of the project that ends at the resolved end commit instead of the interval's end. */
	public static TgaPathRequest createRequest(CommitDescriptor endCommit,
			TgaCoverageSourceQueryParameters coverageSources, TimeIntervalBasedServiceQueryOptions timeInterval,
			TgaRequestQueryOptions requestOptions, ETgaAssessmentType assessmentType, IndexLayer indexLayer,
			PublicProjectId projectId) throws StorageException {
		// Replaces only the end; the baseline stays that of the interval.
		return createRequest(coverageSources, new TimeIntervalBasedServiceQueryOptions(
				endCommit.toUnresolvedCommitDescriptor(), timeInterval.getBaselineCommit()), requestOptions,
				assessmentType, indexLayer, projectId);
	}

	/** Fetches and assesses the methods that the filter keeps. */
	public AssessedTgaData fetchAndAssessData(MethodInfoFilter filter) throws StorageException {
		// All methods are assessed first, then test code is dropped as the resource types at the
		// end commit classify it.
		AssessedTgaData data = fetchAndAssessData();
		if (filter.includesTestCode()) {
			return data;
		}
		ExtendedResourceTypeIndex resourceTypeIndex = storageSystem.openProjectIndex(ExtendedResourceTypeIndex.class,
				HistoryAccessOption.readCommit(endCommit));
		List<AssessedTgaData.AssessedMethodData> kept = new ArrayList<>();
		for (AssessedTgaData.AssessedMethodData method : data.getMethods()) {
			if (!resourceTypeIndex.isTestCode(method.getLocation().getUniformPath().toString())) {
				kept.add(method);
			}
		}
		return new AssessedTgaData(kept);
	}

	/** Returns the uniform path whose methods are assessed. */
	public UniformPath getPathPrefix() {
		return pathPrefix;
	}

	@Override
	public AssessedTgaData fetchAndAssessData() throws StorageException {
		// Methods, last tests and resource tree are all read at the end commit, so they describe
		// the same state.
		HistoryAccessOption atEnd = HistoryAccessOption.readCommit(endCommit);
		List<MethodInfo> methods = storageSystem.openProjectIndex(MethodInfoIndex.class, atEnd)
				.getMethodsStartingWith(pathPrefix.toString());
		// An empty partition list takes the coverage of all partitions.
		Map<String, Long> lastTested = storageSystem.openProjectIndex(MethodLastTestedIndex.class, atEnd)
				.getLastTestTimestamps(coverageSources.getPartitions());
		// Coverage of further projects is merged by method key, keeping the latest time, so it
		// counts only where their method keys equal this project's.
		for (String project : coverageSources.getCrossAnnotationProjects()) {
			indexLayer.openProjectStorageSystem(new PublicProjectId(project))
					.openProjectIndex(MethodLastTestedIndex.class, atEnd)
					.getLastTestTimestamps(coverageSources.getPartitions()).forEach((key, timestamp) -> lastTested
							.merge(key, timestamp, Math::max));
		}
		// Only methods whose file lies in the resolved tree below the path prefix are assessed.
		Predicate<UniformPath> included = VirtualCodePathUtils.includedInResolvedTree(pathPrefix, storageSystem,
				atEnd);
		List<MelnevoIssue> issues = storageSystem.openProjectIndex(IssueIndex.class, null).getAllIssues();
		// The methods of one commit share its message, whose issue is looked up once
		Map<String, Optional<MelnevoIssueId>> issueByMessage = new HashMap<>();
		List<AssessedTgaData.AssessedMethodData> assessed = new ArrayList<>();
		for (MethodInfo method : methods) {
			if (included.test(method.getLocation().getUniformPath())) {
				// Every method must have at least one change here; the issue of the last change is
				// the one reported.
				String lastChangeMessage = method.getChanges().getLast().message();
				// A message naming no issue caches an empty Optional, so it is not scanned again.
				MelnevoIssueId lastChangeIssue = lastChangeMessage == null ? null
						: issueByMessage.computeIfAbsent(lastChangeMessage, message -> IssueIndex
								.findFirstMentionedIssue(message, issues).map(MelnevoIssue::getId)).orElse(null);
				// A method absent from the last tested indexes gets 0, which means never executed.
				assessed.add(new AssessedTgaData.AssessedMethodData(method, baselineCommit.getTimestamp(),
						lastTested.getOrDefault(method.getMethodKey(), 0L), assessmentType, lastChangeIssue));
			}
		}
		return new AssessedTgaData(assessed);
	}

	@Override
	public CommitDescriptor getIndexAccessCommit() {
		return endCommit;
	}

	@Override
	public ETgaAssessmentType getTgaAssessmentType() {
		return assessmentType;
	}
}
