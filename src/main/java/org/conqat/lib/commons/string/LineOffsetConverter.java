package org.conqat.lib.commons.string;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Converts character offsets of a text into 1-based line numbers. Line breaks are CRLF, CR or LF; an offset on a line
 * break belongs to the line that the break ends.
 */
public class LineOffsetConverter implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The offset at which each line starts, in ascending order; line 1 starts at offset 0. */
	private final int[] lineStartOffsets;

	/** Constructor. */
	public LineOffsetConverter(String text) {
		int[] starts = new int[16];
		int count = 1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A CR directly before an LF is skipped, so CRLF counts once, at its LF: "a\r\nb"
			// gives starts 0 and 3.
			if (c == '\n' || (c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n'))) {
				if (count == starts.length) {
					starts = Arrays.copyOf(starts, count * 2);
				}
				starts[count++] = i + 1;
			}
		}
		lineStartOffsets = Arrays.copyOf(starts, count);
	}

	/**
	 * Returns the 1-based line that contains the offset. Offsets past the end of the text belong to the last line,
	 * negative offsets to the first.
	 */
	public int getLine(int offset) {
		int index = Arrays.binarySearch(lineStartOffsets, offset);
		if (index >= 0) {
			return index + 1;
		}
		return Math.max(1, -index - 1);
	}
}
