package com.melnevo.index.ai.merge_request;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.LlmPrompt;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.ai.ILlmCompleter;
import com.melnevo.index.ai.merge_request.macro.ExpandedPrompt;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;
import com.melnevo.index.ai.merge_request.macro.MergeRequestMacroProcessor;
import com.melnevo.index.ai.merge_request.response.AiReviewFinding;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.date.DateTimeUtils;

/**
 * Reviews a merge request with an AI engine: the prompt's macros are expanded for the merge request, the prompt is
 * sent with the merge request's changes and added findings, and each line of the answer of the form
 * {@code <path>:<line>: <comment>} becomes a finding of the review. The review is kept in the project's
 * {@link AiMergeRequestReviewIndex}, where its findings can be rated ({@link AiReviewFindingRatingIndex}).
 */
public class AiMergeRequestReviewEngine {

	/** How the engine is told to answer. */
	private static final String ANSWER_FORMAT = "Answer with one line per issue you find, in the form "
			+ "`<path>:<line>: <comment>`, where <line> is the line of the changed file, and nothing else.";

	/** A line of the answer that names an issue; groups: path, line, comment. */
	private static final Pattern ISSUE_LINE = Pattern.compile("^\\W*([^\\s:`]+):(\\d+):\\s*(.+)$", Pattern.MULTILINE);

	/** Asks the AI engine. */
	private final ILlmCompleter completer;

	/**
	 * Used both to open the indexes for macro expansion and to store the review.
	 */
	private final IndexLayer indexLayer;

	private final InternalProjectId projectId;

	/** Constructor. */
	public AiMergeRequestReviewEngine(ILlmCompleter completer, IndexLayer indexLayer, InternalProjectId projectId) {
		this.completer = completer;
		this.indexLayer = indexLayer;
		this.projectId = projectId;
	}

	/**
	 * Reviews the merge request with the prompt and stores the review. Fails with a
	 * {@link MergeRequestReviewException} if the prompt cannot be expanded for the merge request (e.g. an unknown
	 * merge request or macro).
	 */
	public AiReviewResponse reviewMergeRequest(MergeRequestIdentifier mergeRequestId, String prompt)
			throws MergeRequestReviewException, ServiceCallException, StorageException {
		// Taken before the macros are expanded, so the stored start includes expansion and the
		// model call. This value also becomes the review's key.
		long start = DateTimeUtils.getClock().millis();
		MacroExpansionContext context = new MacroExpansionContext(mergeRequestId, indexLayer, projectId);
		ExpandedPrompt expandedPrompt;
		String sourceHead;
		try {
			expandedPrompt = MergeRequestMacroProcessor.expandMacros(prompt, context);
			// Read inside the try because it also fails with a MacroExpansionException. The head
			// is stored with the review.
			sourceHead = context.getSourceHead().toServiceCallFormat();
		} catch (MacroExpansionException e) {
			// Only the message is passed on, because it is shown to the user.
			throw new MergeRequestReviewException(e.getMessage());
		}
		// The attachments are separated by a blank line and sent as the prompt's second part. No
		// progress listener is used.
		String answer = completer.complete(new LlmPrompt(expandedPrompt.promptText() + "\n\n" + ANSWER_FORMAT,
				String.join("\n\n", expandedPrompt.attachments())), null);
		List<AiReviewFinding> findings = new ArrayList<>();
		Matcher issue = ISSUE_LINE.matcher(answer);
		// Lines that do not match ISSUE_LINE are skipped. An answer without matches still stores a
		// review with no findings.
		while (issue.find()) {
			// Finding ids are "1", "2", ... in the order of the answer. A line number beyond the
			// int range makes parseInt throw.
			findings.add(new AiReviewFinding(String.valueOf(findings.size() + 1), issue.group(1),
					Integer.parseInt(issue.group(2)), issue.group(3).strip()));
		}
		// The random id is the key that getReviewByResponseId searches for.
		AiReviewResponse response = new AiReviewResponse(UUID.randomUUID().toString(), findings);
		// The engine is not told who asked, so the review is kept without user.
		indexLayer.openProjectIndex(projectId, AiMergeRequestReviewIndex.class, null).addReview(mergeRequestId, "",
				new AiMergeRequestReviewEntry(response, start, DateTimeUtils.getClock().millis(), sourceHead, 0, 0, 0,
						List.of(), "", List.of(), List.of(), Map.of()));
		// Opened so that the project has the index in which the review's findings are rated.
		indexLayer.openProjectIndex(projectId, AiReviewFindingRatingIndex.class, null);
		return response;
	}
}
