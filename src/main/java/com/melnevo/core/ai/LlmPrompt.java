package com.melnevo.core.ai;

import org.jspecify.annotations.Nullable;

/**
 * A prompt for a large language model: the instruction and, optionally, the content it is about (e.g. the text of a
 * file), which is sent to the model as a message of its own.
 *
 * @param prompt the instruction
 * @param content the content the instruction is about, or {@code null}
 */
public record LlmPrompt(String prompt, @Nullable String content) {
}
