package com.melnevo.index.ai.merge_request.macro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.jspecify.annotations.Nullable;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.repository.RepositoryContentIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.wia.MelnevoIssue;

/**
 * The merge request whose AI review prompt is expanded, with access to the project's indexes. Issues are linked to a
 * merge request by naming their id in its title (e.g. {@code "PROJ-12: Fix login"} or {@code "Fix login (#12)"}).
 * The changes of a merge request are those of the project's analysis: the analysed files at the head of its source
 * branch against those at the merge base with its target branch.
 */
public class MacroExpansionContext {

	private final MergeRequestIdentifier mergeRequestId;

	private final IndexLayer indexLayer;

	private final InternalProjectId projectId;

	/** The changes of the merge request, once computed ({@code null} before); see {@link #getChanges()}. */
	private @Nullable Changes changes;

	/** Constructor. */
	public MacroExpansionContext(MergeRequestIdentifier mergeRequestId, IndexLayer indexLayer,
			InternalProjectId projectId) {
		this.mergeRequestId = mergeRequestId;
		this.indexLayer = indexLayer;
		this.projectId = projectId;
	}

	/**
	 * Returns the issue of the {@link IssueIndex} whose id the title of the merge request names first, or an empty
	 * optional if the merge request is unknown or names no stored issue.
	 */
	public Optional<MelnevoIssue> getFirstLinkedIssue() throws MacroExpansionException {
		// A StorageException is rethrown as a MacroExpansionException so that the review reports
		// it to the user.
		try {
			Optional<MergeRequest> mergeRequest = indexLayer
					.openProjectIndex(projectId, MergeRequestIndex.class, null).getMergeRequest(mergeRequestId);
			// Unlike getMergeRequest, an unknown merge request gives an empty result instead of an
			// error.
			if (mergeRequest.isEmpty()) {
				return Optional.empty();
			}
			// Searches all stored issues of the project on every call.
			return IssueIndex.findFirstMentionedIssue(mergeRequest.get().title,
					indexLayer.openProjectIndex(projectId, IssueIndex.class, null).getAllIssues());
		} catch (StorageException e) {
			throw new MacroExpansionException("Could not read the issues linked to merge request " + mergeRequestId
					+ ": " + e.getMessage());
		}
	}

	/** Returns the merge request from the {@link MergeRequestIndex}; fails if the project does not know it. */
	public MergeRequest getMergeRequest() throws MacroExpansionException, StorageException {
		MergeRequest mergeRequest = indexLayer.openProjectIndex(projectId, MergeRequestIndex.class, null)
				.getMergeRequest(mergeRequestId).orElse(null);
		// Both branches are needed for the source head and the merge base. A missing branch fails
		// the same way as an unknown merge request.
		if (mergeRequest == null || mergeRequest.sourceBranch == null || mergeRequest.targetBranch == null) {
			throw new MacroExpansionException("The merge request " + mergeRequestId
					+ " is not known with its source and target branch.");
		}
		return mergeRequest;
	}

	/** Returns the newest analysed commit of the merge request's source branch. */
	public CommitDescriptor getSourceHead() throws MacroExpansionException, StorageException {
		// The merge request is read again on every call.
		String sourceBranch = getMergeRequest().sourceBranch;
		return CommitDescriptorIndex.open(indexLayer, projectId).getLatestCommitForBranch(sourceBranch)
				.orElseThrow(() -> new MacroExpansionException("The source branch " + sourceBranch
						+ " of the merge request " + mergeRequestId + " is not analysed yet."));
	}

	/**
	 * Returns the newest commit of the source branch's history (through all parents) that the target branch's
	 * history holds, i.e. where the merge request's changes start.
	 */
	private CommitDescriptor getMergeBase() throws MacroExpansionException, StorageException {
		CommitDescriptorIndex commits = CommitDescriptorIndex.open(indexLayer, projectId);
		MergeRequest mergeRequest = getMergeRequest();
		// The target history is held in a set so that each commit of the source history is checked
		// in constant time.
		Set<CommitDescriptor> targetHistory = new HashSet<>(commits.getCommitHistory(
				new CommitDescriptor(mergeRequest.targetBranch, CommitDescriptor.HEAD_TIMESTAMP), Long.MIN_VALUE));
		// The first source commit that is also in the target history is returned, so the order of
		// this history decides which common commit becomes the base.
		for (CommitDescriptor commit : commits.getCommitHistory(getSourceHead(), Long.MIN_VALUE)) {
			if (targetHistory.contains(commit)) {
				return new CommitDescriptor(commit.getBranchName(), commit.getTimestamp());
			}
		}
		throw new MacroExpansionException("The source branch " + mergeRequest.sourceBranch + " and the target branch "
				+ mergeRequest.targetBranch + " of the merge request " + mergeRequestId + " have no common commit.");
	}

	/**
	 * Returns the merge base, the source branch's head and the paths of the analysed files that differ between them,
	 * with their text at both (pairs of old and new text, {@code null} where the file is missing). They are computed
	 * once, as the diff and the added findings both need them.
	 */
	private Changes getChanges() throws MacroExpansionException, StorageException {
		// Computed once per context. Later calls return the same result even if the indexes have
		// changed since.
		if (changes != null) {
			return changes;
		}
		CommitDescriptor mergeBase = getMergeBase();
		CommitDescriptor sourceHead = getSourceHead();
		RepositoryContentIndex base = indexLayer.openProjectIndex(projectId, RepositoryContentIndex.class,
				HistoryAccessOption.readCommit(mergeBase));
		RepositoryContentIndex head = indexLayer.openProjectIndex(projectId, RepositoryContentIndex.class,
				HistoryAccessOption.readCommit(sourceHead));
		// The TreeSet merges the paths of both commits, each once, in sorted order, so the diff
		// lists files by path.
		Set<String> paths = new TreeSet<>(base.getAllPaths());
		paths.addAll(head.getAllPaths());
		List<FileChange> files = new ArrayList<>();
		for (String path : paths) {
			String oldText = base.getContent(path);
			String newText = head.getContent(path);
			// Objects.equals treats two nulls as equal. Every path comes from at least one side,
			// so at least one text is non-null here.
			if (!Objects.equals(oldText, newText)) {
				files.add(new FileChange(path, oldText, newText));
			}
		}
		changes = new Changes(mergeBase, sourceHead, files);
		return changes;
	}

	/** Returns the changes of the merge request as a unified diff (three lines of context). */
	public String getDiff() throws MacroExpansionException, StorageException {
		StringBuilder diff = new StringBuilder();
		for (FileChange change : getChanges().files()) {
			// A missing side is diffed as empty text, so an added file shows every line as added
			// and a deleted file every line as removed.
			RawText oldText = new RawText(Objects.requireNonNullElse(change.oldText(), "").getBytes(StandardCharsets.UTF_8));
			RawText newText = new RawText(Objects.requireNonNullElse(change.newText(), "").getBytes(StandardCharsets.UTF_8));
			ByteArrayOutputStream hunks = new ByteArrayOutputStream();
			// Given only the edits, the formatter writes just the hunks, so the file header lines
			// are written below by hand.
			try (DiffFormatter formatter = new DiffFormatter(hunks)) {
				formatter.format(DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM)
						.diff(RawTextComparator.DEFAULT, oldText, newText), oldText, newText);
			} catch (IOException e) {
				// Writing to a ByteArrayOutputStream does not fail, so this only wraps the checked
				// exception.
				throw new IllegalStateException("Writing to memory failed", e);
			}
			// /dev/null marks a missing side, as in git's unified diffs.
			diff.append(change.oldText() == null ? "--- /dev/null" : "--- a/" + change.path()).append('\n')
					.append(change.newText() == null ? "+++ /dev/null" : "+++ b/" + change.path()).append('\n')
					.append(hunks.toString(StandardCharsets.UTF_8));
		}
		return diff.toString();
	}

	/**
	 * Returns the findings of the changed files at the source branch's head that the files did not have at the merge
	 * base.
	 */
	public List<TrackedFinding> getAddedFindings() throws MacroExpansionException, StorageException {
		Changes changes = getChanges();
		List<UniformPath> paths = new ArrayList<>();
		for (FileChange change : changes.files()) {
			// Deleted files have no findings at the head, so only files that have new text are
			// queried.
			if (change.newText() != null) {
				paths.add(UniformPath.parse(change.path()));
			}
		}
		// A head finding counts as added when its id is not among the base findings for the same
		// paths.
		Set<String> baseIds = new HashSet<>();
		indexLayer.openProjectIndex(projectId, TrackedFindingsIndex.class,
				HistoryAccessOption.readCommit(changes.mergeBase()))
				.getFindings(paths).stream().filter(Objects::nonNull).flatMap(List::stream)
				.forEach(finding -> baseIds.add(finding.getId()));
		return indexLayer.openProjectIndex(projectId, TrackedFindingsIndex.class,
				HistoryAccessOption.readCommit(changes.sourceHead())).getFindings(paths).stream()
				.filter(Objects::nonNull).flatMap(List::stream).filter(finding -> !baseIds.contains(finding.getId()))
				.toList();
	}

	/** A file that differs between merge base and source head; a text is {@code null} where the file is missing. */
	private record FileChange(String path, String oldText, String newText) {
	}

	/** The merge base, the source branch's head and the files that differ between them. */
	private record Changes(CommitDescriptor mergeBase, CommitDescriptor sourceHead, List<FileChange> files) {
	}
}
