package com.melnevo.service.audit;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.index.audit.checks.CustomExceptionDefinitionCheck;
import com.melnevo.index.audit.checks.ThrowSpecificExceptionsJavaCheck;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.galriro.check.clike.CatchHighLevelExceptionCheck;
import eu.galriro.check.clike.CopyrightHeaderCommentCheck;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import jakarta.ws.rs.InternalServerErrorException;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.conqat.engine.index.shared.IndexFinding;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.math.MathUtils;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Allows querying project data for Audit checks, e.g. for getting the number of clones.
 */
public class ProjectDataAccessor {

	/** The key of the clone length property. */
	private static final String CLONE_LENGTH_PROPERTY_KEY = "Length";

	/** The average number of days in a month. */
	private static final double AVERAGE_DAYS_IN_MONTH = 365.0 / 12;

	/** All exception names that are associated with NullPointerExceptions */
	private static final Set<String> NULL_POINTER_EXCEPTION_NAMES = CollectionUtils.unionSet(
			LanguageFeatureParser.JAVA.generateExceptionNamesSet(
					java.lang.NullPointerException.class),
			Set.of("NullReferenceException")
	);

	/** Used to access project data. */
	private MetricDirectoryEntry metricDirectoryEntry;
	/** Used to access findings. */
	private TrackedFindingsIndex trackedFindingsIndex;
	/** Used to access the {@link #metricDirectoryEntry}. */
	private MetricDirectorySchema schema;
	/** All findings from {@link #trackedFindingsIndex}. */
	private List<TrackedFinding> allFindings = null;
	/** All clone findings from {@link #allFindings} */
	private List<TrackedFinding> allCloneFindings = null;
	/** Caches the ages of all task tags. */
	private List<Long> taskAges = null;

	/** Initializes the field of the accessor. */
	public ProjectDataAccessor(ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyOption,
							   UniformPath uniformPath) throws StorageException {
		// All fields except the lazy caches are set here, so every public method relies on this
		// having succeeded.
		initializeAccessor(projectStorageSystem, historyOption, uniformPath);
	}

	/** Initializes the fields for accessing the needed data */
	private void initializeAccessor(ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyOption,
									UniformPath uniformPath) throws StorageException {
		// The metric directory honours the requested history point, while the schema index is
		// opened without one and resolved by timestamp below.
		MetricDirectoryIndex metricDirectoryIndex = projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class,
				"metric-directory", historyOption);
		MetricSchemaIndex metricSchemaIndex = projectStorageSystem.openProjectIndex(MetricSchemaIndex.class,
				"metric-schema", null);

		// May yield null for a path without metrics; getMetricValue checks for that instead of
		// failing here.
		metricDirectoryEntry = metricDirectoryIndex.getMetricDirectoryEntry(uniformPath.toString());
		// The schema is taken at the same timestamp as the data so value positions line up with
		// the directory entry.
		schema = metricSchemaIndex.getPublicSchema(historyOption.getTimestampOrMax());
		trackedFindingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class, historyOption);
	}

	/** Returns if a metric schema has a given value. */
	public boolean metricSchemaHasValue(String metric) {
		// A negative position means the schema has no such value; getMetricValue relies on the
		// same convention with -1.
		return schema.getValuePosition(metric) >= 0;
	}

	/**
	 * Returns the value of the metric if it was found using its UID.
	 *
	 * @param metric the metric of the value
	 * @throws InternalServerErrorException If there are no metrics for the given project.
	 */
	public Object getMetricValue(String metric) {
		// Only getMetricValue needs the directory entry, so a missing entry fails just this call,
		// not construction.
		if (metricDirectoryEntry == null) {
			throw new InternalServerErrorException("No metrics available for project");
		}

		int valuePosition = schema.getValuePosition(metric);
		CCSMAssert.isFalse(valuePosition == -1, "No value position found for analysis " + metric);

		return metricDirectoryEntry.getValue(valuePosition);
	}

	/** Returns the value for the given numeric property in the finding. */
	private static Integer getNumericFindingProperty(String propertyKey, IndexFinding finding) {
		Object propertyObject = finding.getProperties().get(propertyKey);
		// Only Integer values count; a Long or String property is treated the same as a missing
		// one.
		if (propertyObject instanceof Integer) {
			return (Integer) propertyObject;
		}

		// Asserts that clone findings always carry the property; the null return is only there to
		// satisfy the compiler.
		CCSMAssert.fail("Finding doesn't have a '" + propertyKey + "' numeric property: " + finding);
		// unreachable
		return null;
	}

	/** Returns a stream of all findings. */
	private Stream<TrackedFinding> getStreamOfAllFindings() throws StorageException {
		// Loads all findings once and caches them; later calls see this snapshot even if the index
		// changes afterwards.
		if (allFindings == null) {
			allFindings = trackedFindingsIndex.getAllEntries().extractSecondList().stream()
					.flatMap(Collection::stream)
					.collect(Collectors.toList());
		}
		return allFindings.stream();
	}

	/** Returns the number of findings matching the given criteria. */
	private long countFindingForCritera(Predicate<IndexFinding> criteriaMet) throws StorageException {
		return getStreamOfAllFindings()
				.filter(criteriaMet)
				.count();
	}

	/** Returns the number of clones for the given project. */
	public Long getNumberOfClones() throws StorageException {
		return countFindingForCritera(ProjectDataAccessor::isCloneFinding);
	}

	/** Returns the number of empty catch blocks for the given project. */
	public long getNumberOfEmptyCatchBlocks() throws StorageException {
		return countFindingForCritera(ProjectDataAccessor::isEmptyCatchBlockFinding);
	}

	/** Returns the maximum metric for findings for clones */
	private Integer maxMetricForCloneFindings(Function<IndexFinding, Integer> metric) throws StorageException {
		// Clone findings are cached separately so the group filter runs only once across both
		// clone metrics.
		if (allCloneFindings == null) {
			allCloneFindings = getStreamOfAllFindings()
					.filter(ProjectDataAccessor::isCloneFinding)
					.collect(Collectors.toList());
		}
		// With no clone findings the result is zero.
		return allCloneFindings.stream().map(metric).max(Integer::compare).orElse(0);
	}

	/** Returns the maximum number of clone instances. */
	public Integer getMostFrequentCloneMetric() throws StorageException {
		return maxMetricForCloneFindings(
				finding -> getNumericFindingProperty("Instances", finding));
	}

	/** Returns the maximum clone lengths based on tokens in the project. */
	public Integer getLongestCloneMetric() throws StorageException {
		return maxMetricForCloneFindings(finding -> getNumericFindingProperty(CLONE_LENGTH_PROPERTY_KEY, finding));
	}

	/** Returns true if the given finding is part of the given group, else false. */
	private static boolean isFindingInGroup(IndexFinding finding, String group) {
		return Objects.equals(finding.getGroupName(), group);
	}

	/** Returns true if the finding is a code clone finding. */
	private static boolean isCloneFinding(IndexFinding finding) {
		return isFindingInGroup(finding, "Code Clones");
	}

	/** Returns true if the finding is found for the empty catch block check. */
	@VisibleForTesting
	static boolean isEmptyCatchBlockFinding(IndexFinding finding) {
		// The type id is matched by suffix so the check counts whatever group prefix it is
		// registered under, and the exact message must also match.
		return finding.getTypeId().endsWith("/cqse-empty-catch-block") && finding.getMessage().equals("Empty catch block");
	}

	/** Returns true if the finding is found for the given check class. */
	private static boolean isFindingForCheck(IndexFinding finding, Class<? extends CheckImplementationBase> checkClass) {
		// A check class without the annotation matches no finding instead of throwing.
		Check check = checkClass.getAnnotation(Check.class);
		return check != null
				&& finding.getTypeId().equals(IndexFinding.makeFindingTypeId(check.groupName(), check.name()));
	}

	/** Returns true if the finding is found for the custom exception definition check. */
	private static boolean isCustomExceptionFinding(IndexFinding finding) {
		return isFindingForCheck(finding, CustomExceptionDefinitionCheck.class);
	}

	/** Returns true if the finding is found for the throw of high level exception check. */
	private static boolean isThrowOfHighLevelExceptionFinding(IndexFinding finding) {
		return isFindingForCheck(finding, ThrowSpecificExceptionsJavaCheck.class);
	}

	/** Returns true if the finding is found for the catch of high level exception check. */
	private static boolean isCatchOfHighLevelExceptionFinding(IndexFinding finding) {
		return isFindingForCheck(finding, CatchHighLevelExceptionCheck.class);
	}

	/** Returns true if the finding is a catch of a {@link NullPointerException}. */
	private static boolean isCatchOfNullPointerExceptionFinding(IndexFinding finding) {
		// Each known null-pointer exception name is formatted into the exact finding message, e.g.
		// "Catch of `NullReferenceException`", and compared by equality.
		return NULL_POINTER_EXCEPTION_NAMES.stream()
				.map("Catch of `%s`"::formatted)
				.anyMatch(findingMessage -> findingMessage.equals(finding.getMessage()));
	}

	/** Returns true if the finding is found for the copyright header comment check. */
	private static boolean isCopyrightCompletenessFinding(IndexFinding finding) {
		return isFindingForCheck(finding, CopyrightHeaderCommentCheck.class);
	}

	/** Returns true if the finding is a task tag. */
	private static boolean isTaskTagFinding(IndexFinding finding) {
		return isFindingInGroup(finding, "Task Tags");
	}

	/**
	 * Returns the number of findings matching the given predicate.
	 */
	private long countFindingsForPredicate(Predicate<IndexFinding> predicate) throws StorageException {
		return getStreamOfAllFindings().filter(predicate).count();
	}

	/**
	 * Returns the number of files that have at least one finding that matches the given predicate.
	 */
	private long countFilesWithFindingForPredicate(Predicate<IndexFinding> predicate) throws StorageException {
		// Counts files, not findings: a file with several matches counts once. This reads the
		// index again and does not use the findings cache.
		return trackedFindingsIndex.getAllEntries().stream().filter(e -> e.getSecond().stream().anyMatch(predicate)).count();
	}

	/**
	 * Returns the number of custom exceptions in the project.
	 *
	 * @throws StorageException When TrackedFindingIndex cannot be accessed.
	 */
	public long getNumberOfCustomExceptions() throws StorageException {
		return countFindingsForPredicate(ProjectDataAccessor::isCustomExceptionFinding);
	}

	/**
	 * Returns the number of files with high level catch exception
	 *
	 * @throws StorageException When TrackedFindingIndex cannot be accessed.
	 */
	public long getNumberOfFilesWithHighLevelCatch() throws StorageException {
		return countFilesWithFindingForPredicate(ProjectDataAccessor::isCatchOfHighLevelExceptionFinding);
	}

	/**
	 * Returns the number of files with `catch` of {@link NullPointerException}.
	 */
	public long getNumberOfFilesWithNullPointerExceptionCatch() throws StorageException {
		return countFilesWithFindingForPredicate(ProjectDataAccessor::isCatchOfNullPointerExceptionFinding);
	}

	/**
	 * Returns the number of files with `throw` of high level exception
	 *
	 * @throws StorageException When TrackedFindingIndex cannot be accessed.
	 */
	public long getNumberOfFilesWithHighLevelThrows() throws StorageException {
		return countFilesWithFindingForPredicate(ProjectDataAccessor::isThrowOfHighLevelExceptionFinding);
	}

	/**
	 * Returns the number of findings for which the copyright is incomplete
	 *
	 * @throws StorageException When TrackedFindingIndex cannot be accessed.
	 */
	public long getNumberOfCopyrightCompletenessFindings() throws StorageException {
		return countFindingsForPredicate(ProjectDataAccessor::isCopyrightCompletenessFinding);
	}

	/**
	 * Returns the median age of all task tags in months.
	 */
	public double getTaskAgeMedianByMonths() throws StorageException {
		// Median and mean share the cached age list, so both use the same "now" from the first
		// computation.
		return MathUtils.median(getTaskAgesInMonths());
	}

	/**
	 * Returns the mean age of all task tags in months.
	 */
	public double getMeanTaskAgeByMonths() throws StorageException {
		return MathUtils.mean(getTaskAgesInMonths());
	}

	/** Returns the ages of all task tags in months. */
	private List<Long> getTaskAgesInMonths() throws StorageException {
		// The ages are cached together with the time they were computed at, so later calls on the
		// same accessor do not age further.
		if (taskAges == null) {
			taskAges = getStreamOfAllFindings()
					.filter(ProjectDataAccessor::isTaskTagFinding)
					.map(ProjectDataAccessor::getFindingAgeInMonths)
					.collect(Collectors.toList());
		}

		return taskAges;

	}

	/**
	 * Gets the age of the given finding in months.
	 */
	private static long getFindingAgeInMonths(TrackedFinding finding) {
		// Age is measured from the birth commit, not from the requested history timestamp.
		long creationTimestamp = finding.getBirthCommit().getTimestamp();
		long diffInMilliseconds = System.currentTimeMillis() - creationTimestamp;
		// Converting truncates to whole days; e.g. 45 days gives 45 / 30.4167 ≈ 1.48, which rounds
		// to 1 month.
		long diffInDays = TimeUnit.DAYS.convert(diffInMilliseconds, TimeUnit.MILLISECONDS);
		return Math.round(diffInDays / AVERAGE_DAYS_IN_MONTH);
	}
}
