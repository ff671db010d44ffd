package com.melnevo.index.repository.committree;

import com.melnevo.core.committree.CommitSchedulingResult;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.IChangeRetrieverCommitTree;
import com.melnevo.core.committree.ICommitTreeNode;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.conqat.engine.core.pattern.StringTransformation;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The commit tree of a repository connector as the repository sees it: revisions name branches as the repository
 * does, while the tree (and every index of the analysis) keeps the branch names that the connector's branch
 * transformation gives them. Nodes and commits that it returns carry the transformed names.
 */
public class BranchRenamingCommitTreeFacade implements IChangeRetrieverCommitTree {

	/** The tree. */
	private final CommitTree commitTree;

	/** The transformation of the repository's branch names. */
	private final StringTransformation branchTransformation;

	/** Constructor for the tree stored in the index. */
	public BranchRenamingCommitTreeFacade(StringTransformation branchTransformation, CommitTreeIndex commitTreeIndex)
			throws StorageException {
		// Loads the whole tree from the index once, at construction.
		this(commitTreeIndex.loadTree(), branchTransformation, commitTreeIndex);
	}

	/** Constructor for a tree loaded from the index. */
	public BranchRenamingCommitTreeFacade(CommitTree commitTree, StringTransformation branchTransformation,
			CommitTreeIndex commitTreeIndex) {
		this.commitTree = commitTree;
		this.branchTransformation = branchTransformation;
	}

	/** Returns the name the tree gives the branch of the repository. */
	public String renameBranch(String rawBranchName) {
		// Uses the same transformation as the connection's default branch check, so both agree on
		// the analysis name of a branch.
		return branchTransformation.applyWithoutMatchingEmptyString(rawBranchName);
	}

	/** Returns the name the repository gives the branch of the tree. */
	public String unrenameBranch(String branchName) {
		// Only names recorded by addNode can be mapped back.
		return commitTree.getRawBranchName(branchName);
	}

	private CommitTreeRevision rename(CommitTreeRevision rawRevision) {
		// The revision itself is kept; only its branch name is transformed.
		return new CommitTreeRevision(rawRevision.getRevision(), renameBranch(rawRevision.getBranchName()));
	}

	@Override
	public Collection<CommitTreeNode> getAllRawNodes() {
		// Nodes are returned unchanged, as the tree already holds transformed branch names.
		return commitTree.getAllRawNodes();
	}

	@Override
	public Collection<ICommitTreeNode> getAllNodes() {
		return commitTree.getAllNodes();
	}

	/** Returns the node of the revision with the repository's branch name, or {@code null} if there is none. */
	@Override
	public ICommitTreeNode getNodeByRevision(CommitTreeRevision rawRevision) {
		// The tree keys its nodes by transformed branch names, so the raw revision is renamed
		// before the lookup.
		return commitTree.getNodeByRevision(rename(rawRevision));
	}

	/** Returns the latest revision of the branch with the repository's name, if the tree has it. */
	@Override
	public Optional<String> getLatestContainedRevisionForBranch(String rawBranchName) {
		return commitTree.getLatestContainedRevisionForBranch(renameBranch(rawBranchName));
	}

	/** Adds a node for the revision; revision and parents name their branches as the repository does. */
	@Override
	public ICommitTreeNode addNode(CommitTreeRevision rawRevision, long originalTimestamp,
			List<CommitTreeRevision> rawParents) {
		CommitTreeRevision revision = rename(rawRevision);
		// Recorded before the node is added, so unrenameBranch can map the tree's name back to the
		// repository's.
		commitTree.setRawBranchName(revision.getBranchName(), rawRevision.getBranchName());
		// Parents are renamed as well, so they refer to nodes the tree holds under its own names.
		return commitTree.addNode(revision, originalTimestamp, rawParents.stream().map(this::rename).toList());
	}

	@Override
	public CommitSchedulingResult extractAndUpdateSchedulableCommits() {
		return commitTree.extractAndUpdateSchedulableCommits();
	}

	/** Schedules the new nodes whose parents are done, see {@link CommitTree}. */
	public CommitSchedulingResult extractAndUpdateSchedulableCommits(CommitTree.ISkipOracle skipOracle) {
		return commitTree.extractAndUpdateSchedulableCommits(skipOracle);
	}

	/** Returns the scheduled node of the commit (transformed branch name), or {@code null}. */
	public CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit) {
		// The descriptor must already carry the transformed branch name; it is not renamed here.
		return commitTree.findScheduledNodeByAdjustedCommitDescriptor(commit);
	}

	/** Returns whether analysis is done with every node. */
	public boolean isExhausted() {
		return commitTree.isExhausted();
	}

	/** Returns the underlying tree. */
	public CommitTree getCommitTree() {
		return commitTree;
	}

	@Override
	public void persist() throws StorageException {
		commitTree.persist();
	}
}
