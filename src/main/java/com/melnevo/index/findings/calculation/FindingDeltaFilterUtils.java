package com.melnevo.index.findings.calculation;

import java.util.Map;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Compares the findings of a project at two commits. */
public final class FindingDeltaFilterUtils {

	private FindingDeltaFilterUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Counts the findings in the files at or below the path that were added (present at the end commit only) and
	 * removed (present at the start commit only), telling findings apart by id.
	 */
	public static FindingDeltaCount calculateFindingDeltaCountForPath(CommitDescriptor start, CommitDescriptor end,
			BasicFindingsFilterSettings filterSettings, UniformPath path, FindingsCalculationInfo calculationInfo)
			throws StorageException {
		// Both commits are read from the same project storage.
		CodeFindingsRetriever retriever = new CodeFindingsRetriever(calculationInfo.getProjectStorageSystem());
		Map<String, TrackedFinding> startFindings = retriever.getFindingsById(path, start);
		Map<String, TrackedFinding> endFindings = retriever.getFindingsById(path, end);
		// The count is narrowed to int. Example: start ids {a, b, c} and end ids {b, c, d, e} give
		// 2 added (d, e) and 1 removed (a).
		int added = (int) endFindings.keySet().stream().filter(id -> !startFindings.containsKey(id)).count();
		int removed = (int) startFindings.keySet().stream().filter(id -> !endFindings.containsKey(id)).count();
		return new FindingDeltaCount(added, removed);
	}
}
