package com.melnevo.index.repository.git.labeling;

import java.util.List;

import org.conqat.lib.commons.collections.PairList;

/**
 * What helps to debug the branch labeling of a Git connector: the repository's commits with their parents and the
 * branches the commit tree has them on, the branches with which the analysis labeled them, the branches that a
 * labeling starts from with their head commits, and the default branch.
 */
public class GitDebugInformation {

	/** The commits, ordered by commit time. */
	private final List<TestCommitGraphNode> commits;

	/** The branch with which the analysis labeled each commit, by commit name. */
	private final PairList<String, String> branchNamesByCommitName;

	/** The branches that a labeling starts from, in the order in which they claim commits, with their head commits. */
	private final PairList<String, String> branchesWithHeadCommit;

	/** The default branch of the connector. */
	private final String defaultBranchName;

	/** Constructor. */
	public GitDebugInformation(List<TestCommitGraphNode> commits, PairList<String, String> branchNamesByCommitName,
			PairList<String, String> branchesWithHeadCommit, String defaultBranchName) {
		// The lists are kept as given, not copied. Changes by the caller show up in this
		// information.
		this.commits = commits;
		this.branchNamesByCommitName = branchNamesByCommitName;
		this.branchesWithHeadCommit = branchesWithHeadCommit;
		this.defaultBranchName = defaultBranchName;
	}
}
