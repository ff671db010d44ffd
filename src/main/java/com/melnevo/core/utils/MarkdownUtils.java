package com.melnevo.core.utils;

import java.util.regex.Pattern;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for markdown text. */
public final class MarkdownUtils {

	/** Links and images: {@code [text](url)} and {@code ![alt](url)}; the text is kept. */
	private static final Pattern LINK = Pattern.compile("!?\\[([^\\]]*)\\]\\([^)]*\\)");

	/** Emphasis and inline-code markers. */
	private static final Pattern EMPHASIS = Pattern
			.compile("(\\*\\*|(?<!\\w)__|\\*|(?<!\\w)_|`+|~~)(?=\\S)(.+?)(?<=\\S)\\1(?!(?<=_)\\w)");

	/** Heading, quote and list markers at the start of a line. */
	private static final Pattern LINE_MARKERS = Pattern.compile("(?m)^\\s{0,3}(#{1,6}\\s+|>\\s?|[-*+]\\s+)");

	/** Fences of code blocks. */
	private static final Pattern CODE_FENCE = Pattern.compile("(?m)^\\s*(```|~~~).*$\\n?");

	private MarkdownUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the text of the markdown without its markup; {@code null} stays {@code null}. */
	public static String translateMarkdownToText(String markdown) {
		// For null input, null is returned before any pattern runs.
		if (markdown == null) {
			return null;
		}
		// Fences are removed first. The code lines between them are kept as text.
		String text = CODE_FENCE.matcher(markdown).replaceAll("");
		// Links are replaced before emphasis is stripped, and only their text remains.
		text = LINK.matcher(text).replaceAll("$1");
		text = LINE_MARKERS.matcher(text).replaceAll("");
		String previous;
		// The loop repeats until the text is stable, so nested markers lose every layer. "**_x_**"
		// becomes "_x_" and then "x". Each change shortens the text, so the loop ends.
		do {
			previous = text;
			text = EMPHASIS.matcher(text).replaceAll("$2");
		} while (!text.equals(previous));
		return text.strip();
	}
}
