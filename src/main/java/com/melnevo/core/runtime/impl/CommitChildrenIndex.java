package com.melnevo.core.runtime.impl;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;

/** The children of the commits of a project, read from its {@link CommitDescriptorIndex} when opened. */
public final class CommitChildrenIndex {

	/** The commits of each branch, oldest first. */
	private final Map<String, List<CommitDescriptor>> commitsByBranch = new HashMap<>();

	/** The children of each commit. */
	private final Map<CommitDescriptor, List<CommitDescriptor>> childrenByParent = new HashMap<>();

	/**
	 * Every commit goes into the list of its branch. It also goes into the child list of each of
	 * its parents, so a merge commit is a child of several commits.
	 */
	private CommitChildrenIndex(List<ParentedCommitDescriptor> commits) {
		for (ParentedCommitDescriptor commit : commits) {
			commitsByBranch.computeIfAbsent(commit.getBranchName(), branch -> new ArrayList<>()).add(commit.getCommit());
			for (CommitDescriptor parent : commit.getParentCommits()) {
				childrenByParent.computeIfAbsent(parent, p -> new ArrayList<>()).add(commit.getCommit());
			}
		}
	}

	/** Opens the index of the project. */
	public static CommitChildrenIndex open(IndexLayer indexLayer, InternalProjectId projectId)
			throws StorageException {
		// Reads all commits at once. The maps are filled only here, so commits stored later are
		// not seen.
		return new CommitChildrenIndex(CommitDescriptorIndex.open(indexLayer, projectId).getAllCommits());
	}

	/**
	 * Returns the branches that were forked, directly or from other forks, from the commit's branch at or after the
	 * commit, each with the timestamp of its first commit after the fork.
	 */
	public Map<String, Long> getForkedBranches(CommitDescriptor commit) {
		// Breadth-first walk over fork points. Example: main has commits at 100 and 200, and
		// feature@250 is a child of main@200; fix@300 is a child of feature@250. Asked for
		// main@100, this returns feature=250 and fix=300.
		Map<String, Long> forks = new HashMap<>();
		Deque<CommitDescriptor> starts = new ArrayDeque<>();
		starts.add(commit);
		while (!starts.isEmpty()) {
			CommitDescriptor start = starts.poll();
			for (CommitDescriptor parent : commitsByBranch.getOrDefault(start.getBranchName(), List.of())) {
				// Branches forked from commits older than the start do not contain the start, so
				// they are not affected.
				if (parent.getTimestamp() < start.getTimestamp()) {
					continue;
				}
				for (CommitDescriptor child : childrenByParent.getOrDefault(parent, List.of())) {
					String branch = child.getBranchName();
					// Children on the asked commit's own branch are its successors, not forks. A
					// branch is kept, and walked again, only when its fork point moves earlier.
					// Each walk lowers a stored value, so the loop ends.
					if (!branch.equals(commit.getBranchName())
							&& child.getTimestamp() < forks.getOrDefault(branch, Long.MAX_VALUE)) {
						forks.put(branch, child.getTimestamp());
						starts.add(child);
					}
				}
			}
		}
		return forks;
	}
}
