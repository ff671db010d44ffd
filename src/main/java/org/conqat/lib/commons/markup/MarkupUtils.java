package org.conqat.lib.commons.markup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for building Markdown text, such as finding messages. */
public final class MarkupUtils {

	/** Characters that Markdown may interpret inside running text. */
	private static final Pattern MARKDOWN_RELEVANT_SYMBOL = Pattern.compile("[\\\\`*_\\[\\]<>#|~]");

	/** Runs of backticks. */
	private static final Pattern BACKTICK_RUN = Pattern.compile("`+");

	private MarkupUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Formats the text as inline code, e.g. {@code x} becomes {@code `x`}. If the text contains backticks, the fence is
	 * one backtick longer than the longest run inside, and padded with spaces where the text starts or ends with one.
	 */
	public static String formatAsSourceCode(String text) {
		int longestRun = 0;
		Matcher matcher = BACKTICK_RUN.matcher(text);
		while (matcher.find()) {
			longestRun = Math.max(longestRun, matcher.end() - matcher.start());
		}
		String fence = "`".repeat(longestRun + 1);
		// Without padding, a backtick at the edge would join the fence; "a``b" gives "```a``b```",
		// and "`x" gives "`` `x ``".
		String padding = text.startsWith("`") || text.endsWith("`") ? " " : "";
		return fence + padding + text + padding + fence;
	}

	/** Escapes the characters that Markdown would interpret with a backslash, so the text renders literally. */
	public static String escapeMarkdownRelevantSymbols(String text) {
		// The replacement puts a literal backslash before the whole match: "a*b" becomes "a\*b",
		// and "\" becomes "\\".
		return MARKDOWN_RELEVANT_SYMBOL.matcher(text).replaceAll("\\\\$0");
	}
}
