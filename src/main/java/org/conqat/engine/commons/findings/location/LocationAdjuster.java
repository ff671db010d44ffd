package org.conqat.engine.commons.findings.location;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.jspecify.annotations.Nullable;

/**
 * Maps locations in an original text onto a changed version of that text. The two texts are compared line by line
 * (ignoring trailing white space, so a change of line endings does not count); a region can be mapped if the lines of
 * its first and last character are unchanged, and keeps its columns there.
 */
public class LocationAdjuster {

	/** Start offsets of the lines of the original text. */
	private final int[] originalLineStarts;

	/** Start offsets of the lines of the changed text. */
	private final int[] newLineStarts;

	/** Length of the changed text. */
	private final int newTextLength;

	/** For each (0-based) line of the original text, its line in the changed text, or -1 if it was changed. */
	private final int[] lineMapping;

	/** Constructor. */
	public LocationAdjuster(String originalText, String newText) {
		originalLineStarts = computeLineStarts(originalText);
		newLineStarts = computeLineStarts(newText);
		newTextLength = newText.length();
		lineMapping = computeLineMapping(originalText, newText, originalLineStarts.length);
	}

	/**
	 * Empty text has no lines. A final '\n' starts no new line, because the loop stops before the
	 * last character. For example, "a\nb\n" and "a\nb" both give [0, 2].
	 */
	private static int[] computeLineStarts(String text) {
		List<Integer> starts = new ArrayList<>();
		if (!text.isEmpty()) {
			starts.add(0);
		}
		for (int i = 0; i < text.length() - 1; i++) {
			if (text.charAt(i) == '\n') {
				starts.add(i + 1);
			}
		}
		return starts.stream().mapToInt(Integer::intValue).toArray();
	}

	private static int[] computeLineMapping(String originalText, String newText, int originalLineCount) {
		// Only line indices are taken from the diff, so UTF-8 byte positions never mix with the
		// character offsets used elsewhere.
		RawText original = new RawText(originalText.getBytes(StandardCharsets.UTF_8));
		RawText changed = new RawText(newText.getBytes(StandardCharsets.UTF_8));
		List<Edit> edits = DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM)
				.diff(RawTextComparator.WS_IGNORE_TRAILING, original, changed);
		int[] mapping = new int[originalLineCount];
		Arrays.fill(mapping, -1);
		int originalLine = 0;
		int newLine = 0;
		for (Edit edit : edits) {
			while (originalLine < edit.getBeginA()) {
				mapping[originalLine++] = newLine++;
			}
			originalLine = edit.getEndA();
			newLine = edit.getEndB();
		}
		// Lines after the last edit are unchanged too.
		while (originalLine < originalLineCount) {
			mapping[originalLine++] = newLine++;
		}
		return mapping;
	}

	/**
	 * Returns the location mapped onto the changed text, or {@code null} if the lines of its start or end were
	 * changed or removed. Locations without a text region apply to the whole element and are returned as they are.
	 */
	public @Nullable ElementLocation adjustLocation(ElementLocation location) {
		// The same instance is returned, not a copy.
		if (!(location instanceof TextRegionLocation region)) {
			return location;
		}
		int startLine = getLine(region.getRawStartOffset());
		int endLine = getLine(region.getRawEndOffset());
		// The region is dropped if either endpoint lies outside the text or on a changed line.
		if (startLine < 0 || endLine < 0 || lineMapping[startLine] < 0 || lineMapping[endLine] < 0) {
			return null;
		}
		int newStartOffset = mapOffset(region.getRawStartOffset(), startLine);
		// Clamping to line ends could put the end before the start; max keeps start <= end.
		int newEndOffset = Math.max(newStartOffset, mapOffset(region.getRawEndOffset(), endLine));
		// lineMapping is 0-based and locations are 1-based.
		return new TextRegionLocation(region.getUniformPath(), newStartOffset, newEndOffset,
				lineMapping[startLine] + 1, lineMapping[endLine] + 1);
	}

	/** Returns the (0-based) line of the original text that holds the given offset, or -1 if there is none. */
	private int getLine(int offset) {
		if (offset < 0 || originalLineStarts.length == 0) {
			return -1;
		}
		int index = Arrays.binarySearch(originalLineStarts, offset);
		return index >= 0 ? index : -index - 2;
	}

	/** Maps the offset in the given original line to the same column of the line's counterpart, within that line. */
	private int mapOffset(int offset, int originalLine) {
		int newLine = lineMapping[originalLine];
		// A line ends at the character before the next line start (its '\n'), or at the last
		// character of the text.
		int newLineEnd = newLine + 1 < newLineStarts.length ? newLineStarts[newLine + 1] - 1 : newTextLength - 1;
		// Keeps the column, but caps it at the line end when the new line is shorter. For example,
		// offset 14 in a line starting at 10 becomes 34 in a line starting at 30.
		return Math.min(newLineStarts[newLine] + offset - originalLineStarts[originalLine], newLineEnd);
	}
}
