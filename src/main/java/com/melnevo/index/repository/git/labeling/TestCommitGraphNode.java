package com.melnevo.index.repository.git.labeling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A commit of a commit graph in the plain form in which tests of the branch labeling write commit graphs down: its
 * name, message, commit time, the names of its parents and the branch it is labeled with. The Git debug information
 * lists a repository's commits in this form, so that a labeling problem can be replayed in a test. Nodes are ordered
 * by commit time, then by name.
 */
public class TestCommitGraphNode implements Comparable<TestCommitGraphNode> {

	/** The order of nodes. */
	private static final Comparator<TestCommitGraphNode> ORDER = Comparator
			.comparingInt((TestCommitGraphNode node) -> node.commitTime).thenComparing(node -> node.name);

	/** The name (hash) of the commit. */
	private final String name;

	/** The message of the commit. */
	private final String message;

	/** The commit time in seconds since the epoch. */
	private final int commitTime;

	/** The names of the parents, the first parent first. */
	private final List<String> parentNames = new ArrayList<>();

	/** The branch the commit is labeled with, or {@code null} if it has none. */
	private String branchName;

	/** Constructor. */
	public TestCommitGraphNode(String name, String message, int commitTime) {
		this.name = name;
		this.message = message;
		this.commitTime = commitTime;
	}

	/** Returns the name of the commit. */
	public String getName() {
		return name;
	}

	/** Adds the parent after the ones added before. */
	public void addParent(TestCommitGraphNode parent) {
		// Only the parent's name is stored, which keeps nodes in the plain written-down form.
		parentNames.add(parent.getName());
	}

	/** Sets the branch the commit is labeled with ({@code null}: none). */
	public void setBranchName(String branchName) {
		// Null is allowed and means the commit has no label.
		this.branchName = branchName;
	}

	@Override
	public int compareTo(TestCommitGraphNode other) {
		// Nodes with equal time and name compare as 0, whatever their message or parents.
		return ORDER.compare(this, other);
	}
}
