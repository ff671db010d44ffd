package com.melnevo.index.ai.findings;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.index.ai.ILlmCompleter;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Asks an AI engine to resolve a finding: the lines of the finding with some lines of context around them are sent
 * with a prompt of the prompt generator, and the code block of the answer replaces these lines in the element.
 */
public class AiFindingResolutionEngine {

	/** The number of lines sent before and after the finding's lines. */
	private static final int CONTEXT_LINES = 10;

	/** The first fenced code block of an answer; group 1 is its code. */
	private static final Pattern CODE_BLOCK = Pattern.compile("```[^\\n]*\\n(.*?)\\n?```", Pattern.DOTALL);

	/** Asks the AI engine. */
	private final ILlmCompleter completer;

	/** Writes the prompts. */
	private final EAiFindingResolutionPromptGenerator promptGenerator;

	/** Handed to the completer, or {@code null}. */
	private final @Nullable Consumer<String> progressListener;

	/** Constructor. */
	public AiFindingResolutionEngine(ILlmCompleter completer, EAiFindingResolutionPromptGenerator promptGenerator,
			@Nullable Consumer<String> progressListener) {
		this.completer = completer;
		this.promptGenerator = promptGenerator;
		this.progressListener = progressListener;
	}

	/**
	 * Returns the text of the element with the finding resolved as the AI engine suggests. The finding must have a
	 * {@link TextRegionLocation} in the element. Throws a {@link FindingResolutionException} if the answer holds no
	 * code block.
	 */
	public String suggestResolution(TrackedFinding finding, TokenElementInfo element,
			FindingTypeDescription description) throws FindingResolutionException, ServiceCallException {
		// The cast throws a ClassCastException if the finding has any other kind of location.
		TextRegionLocation location = (TextRegionLocation) finding.getLocation();
		List<String> lines = StringUtils.splitLinesAsList(element.getText());
		int excerptStart = Math.max(1, location.getRawStartLine() - CONTEXT_LINES);
		int excerptEnd = Math.min(lines.size(), location.getRawEndLine() + CONTEXT_LINES);
		// subList is zero-based with an exclusive end, so excerptStart - 1 to excerptEnd covers
		// the one-based lines inclusive.
		String excerpt = StringUtils.concat(lines.subList(excerptStart - 1, excerptEnd), "\n");
		String answer = completer.complete(promptGenerator.createPrompt(finding, description, element.getUniformPath(),
				location.getRawStartLine(), location.getRawEndLine(), excerptStart, excerptEnd, excerpt),
				progressListener);
		// Only the first code block counts, and any text around it is ignored.
		Matcher codeBlock = CODE_BLOCK.matcher(answer);
		if (!codeBlock.find()) {
			throw new FindingResolutionException("The AI engine answered without code: "
					+ StringUtils.truncateWithEllipsis(answer, 200));
		}
		// Only the excerpt is replaced: the lines before it, then the answer's code, then the
		// lines after it. The answer may have more or fewer lines than the excerpt.
		List<String> resolved = new ArrayList<>(lines.subList(0, excerptStart - 1));
		resolved.addAll(StringUtils.splitLinesAsList(codeBlock.group(1)));
		resolved.addAll(lines.subList(excerptEnd, lines.size()));
		return StringUtils.concat(resolved, "\n");
	}
}
