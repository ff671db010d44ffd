package com.melnevo.index.findings.calculation;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.uniformpath.UniformPath;

/** Reads the tracked code findings of a project at a commit from its {@link TrackedFindingsIndex}. */
public class CodeFindingsRetriever {

	private final ProjectStorageSystem projectStorageSystem;

	/** Constructor. */
	public CodeFindingsRetriever(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	/** Returns the findings in the files at or below the path at the commit, by finding id. */
	public Map<String, TrackedFinding> getFindingsById(UniformPath path, CommitDescriptor commit)
			throws StorageException {
		// An empty path selects every file of the project.
		String prefix = path.toString();
		PairList<String, List<TrackedFinding>> entries = projectStorageSystem
				.openProjectIndex(TrackedFindingsIndex.class, HistoryAccessOption.readCommit(commit))
				.getAllEntries();
		Map<String, TrackedFinding> findingsById = new LinkedHashMap<>();
		for (int i = 0; i < entries.size(); i++) {
			String filePath = entries.getFirst(i);
			// Matching at a "/" boundary keeps the path "a/b" from taking in "a/bc/x.cpp", while
			// "a/b/x.cpp" and "a/b" itself match.
			if (prefix.isEmpty() || filePath.equals(prefix) || filePath.startsWith(prefix + "/")) {
				// If an id occurs in two files, the later finding wins but keeps the map position
				// of the first.
				entries.getSecond(i).forEach(finding -> findingsById.put(finding.getId(), finding));
			}
		}
		return findingsById;
	}

	/** Returns the flaggings of the findings at the commit by finding id; unflagged findings have no entry. */
	public Map<String, FindingBlacklistInfo> getFlaggedFindings(List<TrackedFinding> findings, CommitDescriptor commit)
			throws StorageException {
		List<FindingBlacklistInfo> infos = projectStorageSystem
				.openProjectIndex(FindingBlacklistIndex.class, HistoryAccessOption.readCommit(commit))
				.getBlacklistInfos(CollectionUtils.map(findings, TrackedFinding::getId));
		// Null entries are skipped, so only flagged findings get a key.
		Map<String, FindingBlacklistInfo> flagged = new LinkedHashMap<>();
		for (FindingBlacklistInfo info : infos) {
			if (info != null) {
				flagged.put(info.getFindingId(), info);
			}
		}
		return flagged;
	}
}
