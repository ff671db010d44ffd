package com.melnevo.index.testgap.query;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.repository.FirstLastCommit;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndexCache;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/** Utility methods for test gap requests. */
public class TgaRequestUtils {

	/**
	 * Returns the first and last commits of the stored issues ({@link IssueIndex}) among the issues on the default
	 * branch: the times of the earliest and the latest change that the {@link MethodIssueIndex} at the head of the
	 * default branch records for each.
	 */
	public static RepositoryCommitIssueMappingIndexCache createAndPreloadIssueMappingCache(
			List<MelnevoIssueId> issueIds, CommitResolvingStorageSystem storageSystem) throws StorageException {
		// Ids unknown to the IssueIndex are dropped, so they never get a cache entry even if the
		// method index has changes for them.
		Set<MelnevoIssueId> stored = storageSystem.openProjectIndex(IssueIndex.class, null).getAllIssues().stream()
				.map(MelnevoIssue::getId).collect(Collectors.toSet());
		issueIds = issueIds.stream().filter(stored::contains).toList();
		// Both the method index and the commits in the cache use the head of the default branch,
		// so every entry carries that branch name.
		CommitDescriptor head = storageSystem.resolveCommit(UnresolvedCommitDescriptor.DEFAULT_HEAD);
		// The loop below reads the i-th mapping as belonging to the i-th filtered id, so this
		// result must stay in the order and length of issueIds.
		List<Map<MethodLocation, Long>> mappings = storageSystem
				.openProjectIndex(MethodIssueIndex.class, HistoryAccessOption.readCommit(head))
				.getMappingsForIssueIds(issueIds);
		RepositoryCommitIssueMappingIndexCache cache = new RepositoryCommitIssueMappingIndexCache();
		for (int i = 0; i < issueIds.size(); i++) {
			// An issue with no recorded method changes gets no entry rather than an empty one.
			if (!mappings.get(i).isEmpty()) {
				// The smallest and largest stored times become the first and last commit. For
				// example, values 1000, 3000 and 2000 give first 1000 and last 3000.
				cache.put(issueIds.get(i),
						new FirstLastCommit(new CommitDescriptor(head.getBranchName(), Collections.min(mappings.get(i).values())),
								new CommitDescriptor(head.getBranchName(), Collections.max(mappings.get(i).values()))));
			}
		}
		return cache;
	}
}
