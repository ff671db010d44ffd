package com.melnevo.index.ai.merge_request.macro;

import java.util.Comparator;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.persistence.store.StorageException;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.wia.MelnevoIssue;

/**
 * The merge request whose AI review prompt is expanded, with access to the project's indexes. Issues are linked to a
 * merge request by naming their id in its title (e.g. {@code "PROJ-12: Fix login"} or {@code "Fix login (#12)"}).
 */
public class MacroExpansionContext {

	private final MergeRequestIdentifier mergeRequestId;

	private final IndexLayer indexLayer;

	private final InternalProjectId projectId;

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
		try {
			Optional<MergeRequest> mergeRequest = indexLayer
					.openProjectIndex(projectId, MergeRequestIndex.class, null).getMergeRequest(mergeRequestId);
			if (mergeRequest.isEmpty()) {
				return Optional.empty();
			}
			String title = mergeRequest.get().title;
			return indexLayer.openProjectIndex(projectId, IssueIndex.class, null).getAllIssues().stream()
					.filter(issue -> findMention(title, issue) >= 0)
					.min(Comparator.comparingInt(issue -> findMention(title, issue)));
		} catch (StorageException e) {
			throw new MacroExpansionException("Could not read the issues linked to merge request " + mergeRequestId
					+ ": " + e.getMessage());
		}
	}

	/**
	 * Returns the position of the first mention of the issue's tracker id in the text as a whole word, or -1. The
	 * tracker id is the part of the internal id after the connection id.
	 */
	private static int findMention(String text, MelnevoIssue issue) {
		String internalId = issue.getId().getInternalId();
		String trackerId = internalId.substring(internalId.lastIndexOf('/') + 1);
		Matcher matcher = Pattern.compile("(?<![\\w-])" + Pattern.quote(trackerId) + "(?![\\w-])").matcher(text);
		return matcher.find() ? matcher.start() : -1;
	}
}
