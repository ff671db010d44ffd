package com.melnevo.index.repository.git.labeling;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Labels each commit of a commit graph with one branch, as the Git analysis reads branches: from the head of each
 * included branch along the first parents, in the order of the branch prioritizer (the default branch first), a path
 * of commits that no branch claimed yet is labeled with the branch. A branch thus claims the history it does not share
 * with the default branch (or a branch before it). Commits that are labeled already keep their labels.
 */
public class PathBuildingBranchLabeler {

	/** The labels that commits of the graph keep, by commit name. */
	private final Map<String, String> knownBranchNamesByCommitName = new HashMap<>();

	/** The commits by commit name. */
	private final Map<String, RevCommit> nodesByName;

	/** The branches with the commits they point to. */
	private final List<Ref> branchHeadRefs;

	/** The order in which branches claim commits. */
	private final Comparator<String> branchPrioritizer;

	/** Whether a branch is labeled at all. */
	private final Predicate<String> isBranchIncluded;

	/**
	 * Constructor.
	 *
	 * @param branchNamesByCommitName the labels of earlier labelings, by commit name
	 * @param additionalBranchNamesByCommitName further labels that commits keep (e.g. known for commits that other
	 *            repositories bring in), which win over the earlier ones
	 * @param nodesByName the commits of the graph by commit name; labels of other commits are dropped
	 * @param branchHeadRefs the branches with the commits they point to
	 * @param branchPrioritizer the order in which branches (by short name) claim commits
	 * @param isBranchIncluded whether a branch (by short name) is labeled
	 */
	public PathBuildingBranchLabeler(Map<String, String> branchNamesByCommitName,
			Map<String, String> additionalBranchNamesByCommitName, Map<String, RevCommit> nodesByName,
			List<Ref> branchHeadRefs, Comparator<String> branchPrioritizer, Predicate<String> isBranchIncluded) {
		this.nodesByName = nodesByName;
		this.branchHeadRefs = branchHeadRefs;
		this.branchPrioritizer = branchPrioritizer;
		this.isBranchIncluded = isBranchIncluded;
		// The additional labels are put after the earlier ones, so on the same commit they win.
		for (Map<String, String> labels : List.of(branchNamesByCommitName, additionalBranchNamesByCommitName)) {
			labels.forEach((commitName, branchName) -> {
				// Labels of commits outside the graph are dropped, so the walk never meets them.
				if (nodesByName.containsKey(commitName)) {
					knownBranchNamesByCommitName.put(commitName, branchName);
				}
			});
		}
	}

	/** Returns the included branches in the order in which they claim commits, with their head commits. */
	public Map<String, String> extractBranchesWithHeadCommit() {
		Map<String, String> heads = new LinkedHashMap<>();
		// Excluded branches get no head entry and label nothing. The LinkedHashMap keeps the
		// prioritizer order, which decides which branch claims shared commits.
		branchHeadRefs.stream().filter(ref -> isBranchIncluded.test(Repository.shortenRefName(ref.getName())))
				.sorted(Comparator.comparing((Ref ref) -> Repository.shortenRefName(ref.getName()), branchPrioritizer))
				.forEach(ref -> heads.put(Repository.shortenRefName(ref.getName()), ref.getObjectId().name()));
		return heads;
	}

	/** Returns the branch of each commit that is labeled, by commit name. */
	public Map<String, String> labelCommits() {
		// Known labels go in first, and putIfAbsent never replaces them, so they always keep their
		// branch.
		Map<String, String> labels = new HashMap<>(knownBranchNamesByCommitName);
		extractBranchesWithHeadCommit().forEach((branchName, headCommitName) -> {
			RevCommit commit = nodesByName.get(headCommitName);
			// putIfAbsent returns null only for a newly labeled commit. The walk stops at the
			// first commit that is already labeled, at a root, or at a parent outside the graph.
			while (commit != null && labels.putIfAbsent(commit.name(), branchName) == null) {
				// Only the first parent is followed, so merged-in side histories stay unclaimed by
				// this branch.
				commit = commit.getParentCount() == 0 ? null : nodesByName.get(commit.getParent(0).name());
			}
		});
		return labels;
	}
}
