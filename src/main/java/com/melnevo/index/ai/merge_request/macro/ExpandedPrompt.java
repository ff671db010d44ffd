package com.melnevo.index.ai.merge_request.macro;

import java.util.List;

/**
 * A review prompt with its macros expanded.
 *
 * @param promptText the prompt's text with each macro replaced
 * @param attachments what the prompt is about (the merge request's changes and added findings), each sent after it
 */
public record ExpandedPrompt(String promptText, List<String> attachments) {
}
