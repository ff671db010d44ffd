package com.melnevo.index.findings.calculation;

import java.util.ArrayList;
import java.util.List;

import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/** Looks up tracked findings of a project by id at a commit. */
public interface IFindingsRetriever {

	/** Returns the findings with the ids at the commit, in the order of the ids, {@code null} for an unknown id. */
	List<TrackedFinding> getFindings(List<String> findingIds, CommitDescriptor commit) throws StorageException;

	/**
	 * Returns the retriever for the findings of the branch. Only the plain code findings retriever (both variant
	 * flags {@code false}) exists in this server; it reads the project's {@link TrackedFindingsByIdIndex}.
	 */
	static IFindingsRetriever getFindingsRetriever(boolean firstVariant, boolean secondVariant, String branchName,
			FindingsCalculationInfo calculationInfo) {
		// Either variant flag fails at once, before any index is opened.
		if (firstVariant || secondVariant) {
			throw new UnsupportedOperationException("No special findings retriever for branch " + branchName);
		}
		return (findingIds, commit) -> {
			// The index is opened on every call at that call's commit, so one retriever serves any
			// commit.
			TrackedFindingsByIdIndex index = calculationInfo.getProjectStorageSystem()
					.openProjectIndex(TrackedFindingsByIdIndex.class, HistoryAccessOption.readCommit(commit));
			List<TrackedFinding> findings = new ArrayList<>(findingIds.size());
			for (String findingId : findingIds) {
				// One entry per id keeps the result's size and order equal to the ids. Duplicate
				// ids give duplicate entries.
				findings.add(index.getFinding(findingId));
			}
			return findings;
		};
	}
}
