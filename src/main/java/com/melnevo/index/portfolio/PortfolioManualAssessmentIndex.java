package com.melnevo.index.portfolio;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * The manual assessments of a project's portfolio entries (by entry id), in the order they were added, and the one
 * selected per entry. It is opened without history.
 */
@Index(name = PortfolioManualAssessmentIndex.NAME, valueClasses = QualityGoalManualAssessment.class)
public class PortfolioManualAssessmentIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "portfolio-manual-assessments";

	/** Key prefix of the lists of assessments. */
	private static final String ASSESSMENTS_PREFIX = "assessments:";

	/** Key prefix of the selected assessments. */
	private static final String SELECTED_PREFIX = "selected:";

	/** Serializes changes, which read and then write an entry's list. */
	private static final Object LOCK = new Object();

	/** The lists of assessments (as {@link ArrayList}s) and the selected assessments. */
	private final ValueIndex<Object> delegate;

	/** Constructor. */
	public PortfolioManualAssessmentIndex(IStore store) {
		// Lists and selections share one store and are kept apart only by their key prefixes.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the assessments of the entry in the order they were added. */
	@SuppressWarnings("unchecked")
	public List<QualityGoalManualAssessment> getAllAssessments(UUID entryId) throws StorageException {
		List<QualityGoalManualAssessment> assessments = (List<QualityGoalManualAssessment>) delegate
				.getValue(ASSESSMENTS_PREFIX + entryId);
		// Returns a new mutable list, so add and remove can change it before writing it back. An
		// entry without assessments gives an empty list.
		return new ArrayList<>(Objects.requireNonNullElse(assessments, List.of()));
	}

	/** Adds the assessment to those of the entry. */
	public void addAssessment(UUID entryId, QualityGoalManualAssessment assessment) throws StorageException {
		// The read-modify-write must not interleave. Otherwise two concurrent adds read the same
		// list and one write is lost. The lock is static, so it is shared by all instances.
		synchronized (LOCK) {
			List<QualityGoalManualAssessment> assessments = getAllAssessments(entryId);
			// A null assessment fails here, before anything is written.
			assessments.add(Objects.requireNonNull(assessment, "assessment"));
			delegate.setValue(ASSESSMENTS_PREFIX + entryId, assessments);
		}
	}

	/** Removes the assessment from those of the entry; if it was selected, no assessment is selected any more. */
	public void removeAssessment(UUID entryId, QualityGoalManualAssessment assessment) throws StorageException {
		synchronized (LOCK) {
			List<QualityGoalManualAssessment> assessments = getAllAssessments(entryId);
			// Only the first equal assessment is removed. An assessment added twice needs two
			// removals.
			assessments.remove(assessment);
			// An emptied list is stored as null rather than as an empty list.
			delegate.setValue(ASSESSMENTS_PREFIX + entryId, assessments.isEmpty() ? null : assessments);
			// Comparison is by equality. The selection is cleared even when an equal copy is still
			// listed, or when the assessment was not listed at all.
			if (assessment != null && assessment.equals(getSelectedManualAssessment(entryId))) {
				delegate.removeValue(SELECTED_PREFIX + entryId);
			}
		}
	}

	/** Selects the assessment for the entry; {@code null} clears the selection. */
	public void setSelectedManualAssessment(UUID entryId, @Nullable QualityGoalManualAssessment assessment)
			throws StorageException {
		synchronized (LOCK) {
			// The selection is not checked against the entry's list, so any assessment can be
			// selected.
			delegate.setValue(SELECTED_PREFIX + entryId, assessment);
		}
	}

	/** Returns the assessment selected for the entry, or {@code null} if none is. */
	public @Nullable QualityGoalManualAssessment getSelectedManualAssessment(UUID entryId) throws StorageException {
		return (QualityGoalManualAssessment) delegate.getValue(SELECTED_PREFIX + entryId);
	}
}
