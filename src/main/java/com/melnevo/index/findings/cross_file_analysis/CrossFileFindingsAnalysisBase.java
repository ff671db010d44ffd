package com.melnevo.index.findings.cross_file_analysis;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.PostStepParameterInjection;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.core.runtime.impl.scheduling.SchedulingHelper;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.tracking.FindingsTracker;
import com.melnevo.index.tracking.index.BranchAgnosticFindingIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.conqat.engine.index.shared.BasicTokenElementInfo;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.IndexFinding;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.distribution.ILockProvider;
import org.conqat.engine.persistence.distribution.LocalLockProvider;
import org.conqat.engine.persistence.index.IStorageIndex;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.filesystem.TemporaryDirectory;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * The base of analysis steps that run an external tool over the files of a commit and store the tool's findings in
 * their own partition of the project's findings. A partition's findings have the type {@code <partition>/<check id>};
 * the step replaces only those of the files it analysed or that were deleted and tracks them from their previous
 * version. The steps run after the checks on each commit ({@link ScheduleFindingsSynchronizers}), with the files
 * that the checks stored or deleted as their delta.
 */
public abstract class CrossFileFindingsAnalysisBase extends AnalysisStepBase {

	/** The ids of all findings ever tracked. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BranchAgnosticFindingIdIndex findingIdIndex;

	/** The lock provider of the analyses. */
	private static final ILockProvider LOCK_PROVIDER = new LocalLockProvider();

	/**
	 * Opens the project indexes that the step reads ({@link IndexAccess} {@link EIndexAccessMode#READ_ONLY}) at the
	 * scheduling commit, but for the project's configuration ({@link MetaIndex}), which has no history.
	 */
	@PostStepParameterInjection
	private void openReadIndexesAtCommit() throws ReflectiveOperationException, StorageException {
		// One storage system serves all fields; it opens indexes without resolving commits, at the
		// explicit commit given below.
		ProjectStorageSystem storageSystem = getIndexLayer().openNonCommitResolvingProjectStorageSystem(getProjectId());
		// Only fields of subclasses are visited, up to but not including this class, so
		// findingIdIndex here is never replaced.
		for (Class<?> type = getClass(); type != CrossFileFindingsAnalysisBase.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				IndexAccess access = field.getAnnotation(IndexAccess.class);
				if (access == null || access.value() != EIndexAccessMode.READ_ONLY || field.getType() == MetaIndex.class) {
					continue;
				}
				// An empty index name falls back to the name in the index annotation of the
				// field's type.
				String storeName = access.indexName();
				if (storeName.isEmpty()) {
					storeName = IStorageIndex.getIndexAnnotation(field.getType()).name();
				}
				// The fields are private, so access must be enabled before set.
				field.setAccessible(true);
				// This overwrites whatever the regular injection put into the field.
				field.set(this, storageSystem.openProjectIndex(field.getType(), storeName,
						HistoryAccessOption.readCommit(getSchedulingCommit())));
			}
		}
	}

	/** Returns the provider of the locks that guard data shared between jobs. */
	protected ILockProvider getLockProvider() {
		// One static provider is shared by every instance of every subclass in this JVM.
		return LOCK_PROVIDER;
	}

	/** Runs the analysis of the scheduling commit. */
	public abstract void execute() throws StorageException;

	@Override
	protected Collection<? extends IPostTriggerAction> runStep() throws StorageException {
		execute();
		// No post-trigger actions, so finishing this step schedules nothing further.
		return List.of();
	}

	/** Returns a new temporary directory, deleted when it is closed. */
	protected static TemporaryDirectory getTempDirectory(String prefix) throws IOException {
		return TemporaryDirectory.create(prefix);
	}

	/** Opens the project index at the scheduling commit. */
	protected <T> T openIndexAtCommit(Class<T> indexClass) throws StorageException {
		return getIndexLayer().openNonCommitResolvingProjectStorageSystem(getProjectId()).openProjectIndex(indexClass,
				HistoryAccessOption.readCommit(getSchedulingCommit()));
	}

	/**
	 * Replaces the findings of the partition of the analysed (in the default code scope) and deleted files with the
	 * given findings (by uniform path), tracked from their previous version (on the file's text before the commit).
	 */
	protected void storeFindings(Map<String, List<IndexFinding>> findingsByPath,
			CodeScopeAware<Set<String>> analyzedPathsByCodeScope, Set<String> deletedPaths, String partition)
			throws StorageException {
		CommitDescriptor commit = getSchedulingCommit();
		TrackedFindingsIndex findingsIndex = openIndexAtCommit(TrackedFindingsIndex.class);
		TrackedFindingsByIdIndex findingsByIdIndex = openIndexAtCommit(TrackedFindingsByIdIndex.class);
		BasicTokenElementIndex elementIndex = openIndexAtCommit(BasicTokenElementIndex.class);
		// One millisecond before the commit on the same branch gives the file's text before it.
		// For files new at the commit the previous element is null, and tracking starts without a
		// previous text.
		BasicTokenElementIndex previousElementIndex = getIndexLayer()
				.openNonCommitResolvingProjectStorageSystem(getProjectId()).openProjectIndex(
						BasicTokenElementIndex.class, HistoryAccessOption.readCommit(
								new CommitDescriptor(commit.getBranchName(), commit.getTimestamp() - 1)));
		// A null for the default scope counts as no analysed files. The TreeSet merges duplicate
		// paths and handles them in sorted order.
		Set<String> paths = new TreeSet<>(Objects.requireNonNullElse(
				analyzedPathsByCodeScope.getValue(CodeScopeAware.DEFAULT_CODE_SCOPE), Set.of()));
		paths.addAll(findingsByPath.keySet());
		paths.addAll(deletedPaths);
		String typePrefix = partition + "/";
		for (String path : paths) {
			UniformPath uniformPath = UniformPath.parse(path);
			List<TrackedFinding> stored = Objects.requireNonNullElse(
					findingsIndex.getFindings(List.of(uniformPath)).getFirst(), List.of());
			// Only findings of this partition are replaced. With partition "cppcheck",
			// "cppcheck/x" is replaced, but "cppcheck2/x" and the checks' own findings are kept.
			List<TrackedFinding> kept = CollectionUtils.filter(stored,
					finding -> !finding.getTypeId().startsWith(typePrefix));
			List<TrackedFinding> previous = CollectionUtils.filter(stored,
					finding -> finding.getTypeId().startsWith(typePrefix));
			BasicTokenElementInfo element = elementIndex.getTokenElement(path);
			List<TrackedFinding> current = List.of();
			// Deleted files and files without an element at the commit get an empty current list,
			// so all their partition findings are removed.
			if (element != null && !deletedPaths.contains(path)) {
				// New findings are created without an id and matched against the partition's
				// previous findings by the tracker.
				List<TrackedFinding> found = CollectionUtils.map(
						findingsByPath.getOrDefault(path, List.of()),
						finding -> new TrackedFinding(null, typePrefix + finding.getTypeId(), finding.getGroupName(),
								finding.getMessage(), finding.getLocation(), CodeScopeAware.DEFAULT_CODE_SCOPE,
								finding.getAssessment()));
				BasicTokenElementInfo previousElement = previousElementIndex.getTokenElement(path);
				current = new FindingsTracker(commit, path, previousElement == null ? null : previousElement.getText(),
						element.getText()).track(previous, found);
			}
			findingsIndex.replaceTrackedFindings(uniformPath, kept, previous, current, findingsByIdIndex,
					findingIdIndex);
		}
	}

	@Override
	public Set<String> getWriteStores() {
		// The inherited set is copied into a new set before the two stores are added.
		Set<String> stores = new HashSet<>(super.getWriteStores());
		stores.add(TrackedFindingsIndex.NAME);
		stores.add(TrackedFindingsByIdIndex.NAME);
		return stores;
	}

	/**
	 * Schedules the project's findings synchronizers (its triggers of this class) for the commit, with the files that
	 * the checks stored or deleted at it as their delta.
	 *
	 * @param commit the commit
	 * @param delta the stored and deleted files
	 */
	public record ScheduleFindingsSynchronizers(CommitDescriptor commit, KeyDelta delta) implements IPostTriggerAction {

		@Override
		public void apply(SchedulingHelper schedulingHelper, ScheduledJob finishedJob) {
			// Every configured trigger of this class gets its own job with the same commit and
			// delta, and the finished job's rollback id.
			for (Map.Entry<TriggerId<?>, ITrigger> trigger : schedulingHelper.getTriggerCache().getConfiguredTriggers()
					.entrySet()) {
				if (trigger.getValue() instanceof CrossFileFindingsAnalysisBase) {
					schedulingHelper.scheduleJob(new JobDescriptor(schedulingHelper.getInternalProjectId(),
							trigger.getKey(), commit, delta, "Files analysed by " + finishedJob.getJob())
							.withRollbackId(finishedJob.getJob().getRollbackId()));
				}
			}
		}
	}
}
