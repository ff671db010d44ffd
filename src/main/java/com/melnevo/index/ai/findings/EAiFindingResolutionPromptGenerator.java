package com.melnevo.index.ai.findings;

import com.melnevo.core.ai.LlmPrompt;
import com.melnevo.core.findings.FindingTypeDescription;

import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.lib.commons.string.StringUtils;

/** Writes the prompt that asks an AI engine to resolve a finding in an excerpt of its file. */
public enum EAiFindingResolutionPromptGenerator {

	/**
	 * Names the finding (message, group, lines, file) and the description of its type and asks for the excerpt's
	 * lines with the finding resolved as one code block, which is sent as the prompt's content.
	 */
	DEFAULT;

	/**
	 * Creates the prompt for the finding at the lines {@code findingStartLine}-{@code findingEndLine} of the file; the
	 * excerpt holds the lines {@code excerptStartLine}-{@code excerptEndLine} (one-based).
	 */
	public LlmPrompt createPrompt(TrackedFinding finding, FindingTypeDescription description, String uniformPath,
			int findingStartLine, int findingEndLine, int excerptStartLine, int excerptEndLine, String excerpt) {
		// The message and group name are inserted as they are, inside quotes and parentheses.
		String prompt = "Resolve the finding \"" + finding.getMessage() + "\" (" + finding.getGroupName()
				+ ") in lines " + findingStartLine + "-" + findingEndLine + " of the file " + uniformPath + ".\n";
		// The description paragraph is left out when the description is empty.
		if (!StringUtils.isEmpty(description.getDescription())) {
			prompt += "The findings of this kind are described as follows:\n" + description.getDescription() + "\n";
		}
		prompt += "The next message holds lines " + excerptStartLine + "-" + excerptEndLine
				+ " of the file. Answer with exactly these lines, changed so that the finding is resolved, as one "
				+ "code block and nothing else.";
		// The excerpt is the second part, fenced like the code block that
		// AiFindingResolutionEngine expects back.
		return new LlmPrompt(prompt, "```\n" + excerpt + "\n```");
	}
}
