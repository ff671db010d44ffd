package com.melnevo.index.repository.git;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryChangeEntry.EChangeType;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.conqat.engine.core.pattern.StringTransformation;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.store.StorageException;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

/**
 * A connection to a local Git repository. Each branch of the repository is read along its first parents, so that
 * each commit's changes are those relative to its first parent; a revision on several branches is a node on each.
 */
public class GitRepositoryConnection implements IRepositoryConnection, AutoCloseable {

	/** The identifier of the connector. */
	private final String connectorIdentifier;

	/** The transformation of branch names. */
	private final StringTransformation branchTransformation;

	/** The default branch of the connector, as the analysis names it. */
	private final String defaultBranchName;

	/** The directory of the repository. */
	private final Path repositoryDirectory;

	/** The repository. */
	private final Git git;

	/** Opens the repository in the directory (a working tree or a bare repository). */
	public GitRepositoryConnection(String connectorIdentifier, Path repositoryDirectory,
			StringTransformation branchTransformation, String defaultBranchName) throws RepositoryException {
		this.connectorIdentifier = connectorIdentifier;
		this.branchTransformation = branchTransformation;
		this.defaultBranchName = defaultBranchName;
		this.repositoryDirectory = repositoryDirectory;
		try {
			// Git.open accepts either a working tree or a bare repository directory.
			this.git = Git.open(repositoryDirectory.toFile());
		} catch (IOException e) {
			throw new RepositoryException("Cannot open the Git repository " + repositoryDirectory + ": " + e.getMessage(),
					e);
		}
	}

	@Override
	public String getConnectionIdentifier() {
		return connectorIdentifier;
	}

	@Override
	public boolean isCodeRepository() {
		return true;
	}

	@Override
	public StringTransformation getBranchTransformations() {
		return branchTransformation;
	}

	/** Returns the repository. */
	public Repository getRepository() {
		return git.getRepository();
	}

	/** Returns the repository in its local directory. */
	public GitMainRepository getMainRepository() {
		// A new wrapper on every call, sharing this connection's repository. It becomes unusable
		// once the connection is closed.
		return new GitMainRepository(git.getRepository(), repositoryDirectory);
	}

	/**
	 * Returns the time from which on commits are analysed. The connector reads the whole history of each branch, so
	 * the analysis starts before every commit.
	 */
	public Instant getAnalysisStart() {
		// The earliest possible instant, so no commit falls before the analysis start.
		return Instant.MIN;
	}

	/**
	 * Returns whether the analysis includes the branch of the repository, or it is the default branch. The connector
	 * reads every branch ({@code refs/heads/*}) of the repository, so every valid branch name is included.
	 */
	public boolean isBranchNameIncludedOrDefaultBranch(String branchName) {
		// Other branches are tested only for a valid ref name. For example, "a..b" is excluded
		// unless it is the default branch.
		return isDefaultBranch(branchName) || Repository.isValidRefName(Constants.R_HEADS + branchName);
	}

	/** Returns whether the branch of the repository is the default branch once its name is transformed. */
	private boolean isDefaultBranch(String branchName) {
		// The default branch name is the analysis name, so the repository's name is transformed
		// before comparing.
		return branchTransformation.applyWithoutMatchingEmptyString(branchName).equals(defaultBranchName);
	}

	/**
	 * Returns the order in which branches of the repository claim commits: the default branch first, as the analysis
	 * analyses the history it shares with another branch on the default branch, then the others by name.
	 */
	public Comparator<String> getBranchPrioritizer() {
		// false sorts before true, so the default branch comes first and ties are broken by name.
		// With main as default, alpha, dev and main are ordered main, alpha, dev.
		return Comparator.comparing((String branchName) -> !isDefaultBranch(branchName))
				.thenComparing(Comparator.naturalOrder());
	}

	/**
	 * Returns the graph of the commits that the branches of the repository, the further heads and the head commits of
	 * the cross-repository merge request source branches reach; of the latter only those fetched into the
	 * repository. Its branch heads are the repository's branches.
	 */
	public RawCommitGraph buildCommitGraph(List<? extends AnyObjectId> additionalHeads,
			CrossRepositoryMergeRequestSourceBranchesIndex.LockedAccess crossRepositorySourceBranches)
			throws RepositoryException {
		Repository repository = git.getRepository();
		try (RevWalk walk = new RevWalk(repository)) {
			// Commit bodies are dropped to save memory, so graph commits carry no message.
			walk.setRetainBody(false);
			List<Ref> branchHeadRefs = repository.getRefDatabase().getRefsByPrefix(Constants.R_HEADS);
			// The caller's list is copied, not changed.
			List<AnyObjectId> heads = new ArrayList<>(additionalHeads);
			branchHeadRefs.forEach(ref -> heads.add(ref.getObjectId()));
			for (String headCommit : crossRepositorySourceBranches.getSourceBranchHeads().values()) {
				ObjectId head = ObjectId.fromString(headCommit);
				// Heads of source branches not fetched into this repository are skipped, since
				// parsing them would fail.
				if (repository.getObjectDatabase().has(head)) {
					heads.add(head);
				}
			}
			for (AnyObjectId head : heads) {
				// All heads are marked before the walk, so a commit reached from several heads is
				// listed once.
				walk.markStart(walk.parseCommit(head));
			}
			Map<String, RevCommit> nodesByName = new HashMap<>();
			walk.forEach(commit -> nodesByName.put(commit.name(), commit));
			return new RawCommitGraph(nodesByName, branchHeadRefs);
		} catch (IOException | StorageException e) {
			throw new RepositoryException("Cannot read the commit graph: " + e.getMessage(), e);
		}
	}

	/** Returns the branches of the repository by name, with the commits they point to. */
	public Map<String, ObjectId> getBranchHeads() throws RepositoryException {
		try {
			// The tree map orders branches by name, so expansion visits them in a fixed order.
			Map<String, ObjectId> heads = new TreeMap<>();
			for (Ref ref : git.getRepository().getRefDatabase().getRefsByPrefix(Constants.R_HEADS)) {
				heads.put(ref.getName().substring(Constants.R_HEADS.length()), ref.getObjectId());
			}
			return heads;
		} catch (IOException e) {
			throw new RepositoryException("Cannot read the branches: " + e.getMessage(), e);
		}
	}

	/**
	 * Adds the commits of each branch that the tree does not hold, oldest first. Fails with a
	 * {@link RepositoryNeedsRollbackException} if a branch no longer contains the last revision the tree holds for it
	 * (e.g. after a force push); the rollback keeps the last commit the branch still contains.
	 */
	@Override
	public CommitTreeExpansionResult expandCommitTree(BranchRenamingCommitTreeFacade commitTree)
			throws RepositoryException {
		Set<ICommitTreeNode> addedNodes = new HashSet<>();
		try (RevWalk walk = new RevWalk(git.getRepository())) {
			for (Map.Entry<String, ObjectId> head : getBranchHeads().entrySet()) {
				String branch = head.getKey();
				List<RevCommit> newCommits = new ArrayList<>();
				RevCommit commit = walk.parseCommit(head.getValue());
				// Walks back along first parents from the head until it reaches a commit the tree
				// holds on this branch, or the root.
				while (commit != null && !commitTree.nodeExists(new CommitTreeRevision(commit.name(), branch))) {
					// Prepending leaves the list oldest first, so each parent is added before its
					// child.
					newCommits.addFirst(commit);
					// Only the first parent is followed, so commits merged in from other branches
					// are not nodes of this branch.
					commit = commit.getParentCount() == 0 ? null : walk.parseCommit(commit.getParent(0));
				}
				// Checked before any node of this branch is added, so a rewritten branch adds
				// nothing.
				checkBranchNotRewritten(commitTree, branch, commit);
				for (RevCommit newCommit : newCommits) {
					List<CommitTreeRevision> parents = new ArrayList<>();
					if (newCommit.getParentCount() > 0) {
						// Only the first parent becomes a parent in the tree, on the same branch.
						// For the first new commit this is the commit where the walk stopped.
						parents.add(new CommitTreeRevision(newCommit.getParent(0).name(), branch));
					}
					addedNodes.add(commitTree.addNode(new CommitTreeRevision(newCommit.name(), branch),
							newCommit.getCommitTime() * 1000L, parents));
				}
			}
		} catch (IOException e) {
			throw new RepositoryException("Cannot read the commits: " + e.getMessage(), e);
		}
		return new CommitTreeExpansionResult(addedNodes);
	}

	/**
	 * Fails if the tree holds a later revision of the branch than the known commit at which the walk stopped (or
	 * holds revisions of the branch although the walk reached its root).
	 */
	private static void checkBranchNotRewritten(BranchRenamingCommitTreeFacade commitTree, String branch,
			RevCommit knownCommit) throws RepositoryNeedsRollbackException {
		Optional<String> latest = commitTree.getLatestContainedRevisionForBranch(branch);
		// A branch with no known revision is new. A walk that stopped at the latest known revision
		// is a plain extension.
		if (latest.isEmpty() || (knownCommit != null && latest.get().equals(knownCommit.name()))) {
			return;
		}
		// If the walk reached the root, nothing of the branch is kept.
		long keptTimestamp = Long.MIN_VALUE;
		if (knownCommit != null) {
			// The rollback keeps everything up to the last commit the branch still contains. A
			// node with no adjusted timestamp yet keeps nothing.
			keptTimestamp = commitTree.getNodeByRevision(new CommitTreeRevision(knownCommit.name(), branch))
					.getAdjustedTimestamp().orElse(Long.MIN_VALUE);
		}
		// Keyed by the transformed name, because the rollback acts on the analysis's branch.
		throw new RepositoryNeedsRollbackException("The branch " + branch + " was rewritten",
				Map.of(commitTree.renameBranch(branch), keptTimestamp));
	}

	@Override
	public List<RepositoryChangeEntry> getChanges(ICommitTreeNode node, String parentRevision, CommitDescriptor commit)
			throws RepositoryException {
		Repository repository = git.getRepository();
		try (RevWalk walk = new RevWalk(repository); ObjectReader reader = repository.newObjectReader();
				TreeWalk treeWalk = new TreeWalk(reader)) {
			RevCommit revCommit = walk.parseCommit(ObjectId.fromString(node.getRevision().getRevision()));
			// Without a parent the commit is compared with the empty tree, so every file counts as
			// added.
			if (parentRevision == null) {
				treeWalk.addTree(new EmptyTreeIterator());
			} else {
				treeWalk.addTree(new CanonicalTreeParser(null, reader,
						walk.parseCommit(ObjectId.fromString(parentRevision)).getTree()));
			}
			treeWalk.addTree(new CanonicalTreeParser(null, reader, revCommit.getTree()));
			treeWalk.setRecursive(true);
			// ANY_DIFF skips paths that are the same in both trees.
			treeWalk.setFilter(TreeFilter.ANY_DIFF);
			List<RepositoryChangeEntry> changes = new ArrayList<>();
			// Without rename detection the scan yields only additions, modifications and
			// deletions.
			for (DiffEntry diff : DiffEntry.scan(treeWalk)) {
				// A submodule commit has no file content to read, so it is skipped.
				if (diff.getNewMode() == FileMode.GITLINK) {
					continue;
				}
				switch (diff.getChangeType()) {
				case ADD -> changes.add(change(commit, diff.getNewPath(), EChangeType.ADDED, diff.getNewId()));
				case MODIFY -> changes.add(change(commit, diff.getNewPath(), EChangeType.MODIFIED, diff.getNewId()));
				case DELETE -> changes.add(new RepositoryChangeEntry(commit, diff.getOldPath(), EChangeType.DELETED,
						null));
				default -> throw new IllegalStateException("Unexpected change type " + diff.getChangeType());
				}
			}
			return changes;
		} catch (IOException | IllegalArgumentException e) {
			throw new RepositoryException("Cannot read the changes of " + node.getRevision() + ": " + e.getMessage(), e);
		}
	}

	private static RepositoryChangeEntry change(CommitDescriptor commit, String path, EChangeType type,
			AbbreviatedObjectId contentId) {
		// The full id of the new blob, which readContent takes.
		return new RepositoryChangeEntry(commit, path, type, contentId.name());
	}

	/** Returns the commit of the revision. */
	public RevCommit getCommit(String revision) throws RepositoryException {
		try (RevWalk walk = new RevWalk(git.getRepository())) {
			return walk.parseCommit(ObjectId.fromString(revision));
		} catch (IOException | IllegalArgumentException e) {
			throw new RepositoryException("Cannot read the commit " + revision + ": " + e.getMessage(), e);
		}
	}

	/** Returns the content with the identifier (a blob id). */
	public byte[] readContent(String contentId) throws RepositoryException {
		try {
			// A content id that is not a blob fails with an IOException and is reported as
			// unreadable.
			return git.getRepository().open(ObjectId.fromString(contentId), Constants.OBJ_BLOB).getBytes();
		} catch (IOException e) {
			throw new RepositoryException("Cannot read the content " + contentId + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void close() {
		// Closes the repository opened by Git.open. Main repositories handed out by this
		// connection become unusable.
		git.close();
	}

	/**
	 * The commits of a repository with their parents, as {@link #buildCommitGraph} reads them.
	 *
	 * @param nodesByName the commits by commit name; the parents of each are known by name
	 * @param branchHeadRefs the branches ({@code refs/heads/*}) with the commits they point to
	 */
	public record RawCommitGraph(Map<String, RevCommit> nodesByName, List<Ref> branchHeadRefs) {
	}
}
