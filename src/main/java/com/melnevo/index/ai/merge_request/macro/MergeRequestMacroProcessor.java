package com.melnevo.index.ai.merge_request.macro;

import com.melnevo.index.ai.merge_request.macro.expanders.IssueTitleExpander;
import com.melnevo.index.ai.merge_request.macro.expanders.MacroExpanderBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.engine.commons.findings.location.ElementLocation;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Expands the macros of an AI review prompt for a merge request and attaches what the review is about. A macro is
 * written {@code {{name}}} or {@code {{name:parameter}}}; the known names are those of {@link #EXPANDERS}. The
 * attachments are the merge request's diff and the findings it adds.
 */
public class MergeRequestMacroProcessor {

	/** The expanders by macro name. */
	private static final Map<String, MacroExpanderBase> EXPANDERS = Map.of("issue-title", new IssueTitleExpander());

	/** A macro; group 1 is its name, group 2 its parameter (or {@code null}). */
	private static final Pattern MACRO = Pattern.compile("\\{\\{\\s*([\\w-]+)\\s*(?::([^}]*))?}}");

	/**
	 * Returns the prompt with its macros expanded and the merge request's changes and added findings attached. Fails
	 * for an unknown macro, a macro that cannot be expanded and a merge request without known changes.
	 */
	public static ExpandedPrompt expandMacros(String prompt, MacroExpansionContext context)
			throws MacroExpansionException, StorageException {
		// Example: "{{ issue-title : x }}" gives the name "issue-title" and the parameter " x ",
		// spaces included. A parameter cannot contain '}'.
		Matcher matcher = MACRO.matcher(prompt);
		StringBuilder text = new StringBuilder();
		while (matcher.find()) {
			MacroExpanderBase expander = EXPANDERS.get(matcher.group(1));
			// An unknown name fails the whole expansion instead of being left in the text. Map.of
			// gives no fixed order, so the listed names may appear in any order.
			if (expander == null) {
				throw new MacroExpansionException("Unknown macro '" + matcher.group(1) + "'; known macros: "
						+ String.join(", ", EXPANDERS.keySet()) + ".");
			}
			// The expansion is quoted because appendReplacement would otherwise read '$' and '\'
			// in it as group references and escapes.
			matcher.appendReplacement(text, Matcher.quoteReplacement(expander.expand(matcher.group(2), context)));
		}
		// Copies the text after the last macro. A prompt without macros passes through unchanged.
		matcher.appendTail(text);
		List<String> attachments = new ArrayList<>();
		// The diff is always the first attachment.
		attachments.add("Changes of the merge request (unified diff):\n" + context.getDiff());
		List<TrackedFinding> findings = context.getAddedFindings();
		// No findings means no second attachment, rather than a heading with an empty list.
		if (!findings.isEmpty()) {
			StringBuilder findingList = new StringBuilder("Findings the merge request adds:");
			for (TrackedFinding finding : findings) {
				ElementLocation location = finding.getLocation();
				// Each finding becomes one line, as "- <location>: <message> (<group>)".
				findingList.append("\n- ").append(location.toLocationString()).append(": ").append(finding.getMessage())
						.append(" (").append(finding.getGroupName()).append(")");
			}
			attachments.add(findingList.toString());
		}
		return new ExpandedPrompt(text.toString(), attachments);
	}
}
