package org.conqat.lib.commons.diff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * Computes a minimal line diff of two texts with the linear-space variant of Myers' O(ND) algorithm.
 */
public class LineBasedDiffer {

	/** Whether lines that differ only in whitespace count as equal. */
	private final boolean ignoreWhitespace;

	/** Constructor. */
	public LineBasedDiffer(boolean ignoreWhitespace) {
		this.ignoreWhitespace = ignoreWhitespace;
	}

	/** Computes the changed line regions between the left (old) and the right (new) text. */
	public DiffDescription performDiff(String left, String right) {
		// One id map serves both texts, so equal lines on either side get the same id.
		Map<String, Integer> lineIds = new HashMap<>();
		int[] a = toLineIds(left, lineIds);
		int[] b = toLineIds(right, lineIds);
		List<int[]> matches = matchLines(a, b);

		List<DiffDescription.Change> changes = new ArrayList<>();
		int nextLeft = 0;
		int nextRight = 0;
		for (int[] match : matches) {
			// Unmatched lines between two consecutive matches form one change.
			addChangeIfAny(changes, nextLeft, match[0], nextRight, match[1]);
			nextLeft = match[0] + 1;
			nextRight = match[1] + 1;
		}
		// Covers the lines after the last match, or all lines if nothing matched.
		addChangeIfAny(changes, nextLeft, a.length, nextRight, b.length);
		return new DiffDescription(changes);
	}

	private static void addChangeIfAny(List<DiffDescription.Change> changes, int leftStart, int leftEnd,
			int rightStart, int rightEnd) {
		// Adjacent matches leave both ranges empty and give no change.
		if (leftStart < leftEnd || rightStart < rightEnd) {
			changes.add(new DiffDescription.Change(leftStart + 1, leftEnd + 1, rightStart + 1, rightEnd + 1));
		}
	}

	/**
	 * Returns the matching lines (pairs of left and right index, in increasing order) of a longest common
	 * subsequence. Lines that occur on one side only cannot match and are left out before searching, which keeps
	 * texts with few common lines fast.
	 */
	private static List<int[]> matchLines(int[] a, int[] b) {
		int[] aIndices = indicesOfLinesIn(a, b);
		int[] bIndices = indicesOfLinesIn(b, a);
		int[] aFiltered = new int[aIndices.length];
		for (int i = 0; i < aIndices.length; i++) {
			aFiltered[i] = a[aIndices[i]];
		}
		int[] bFiltered = new int[bIndices.length];
		for (int i = 0; i < bIndices.length; i++) {
			bFiltered[i] = b[bIndices[i]];
		}
		List<int[]> matches = new ArrayList<>();
		// The matcher works on filtered indices, which the loop below maps back. Filtering keeps
		// order, so the matches stay increasing.
		new Matcher(aFiltered, bFiltered, matches).diff(0, aFiltered.length, 0, bFiltered.length);
		for (int[] match : matches) {
			match[0] = aIndices[match[0]];
			match[1] = bIndices[match[1]];
		}
		return matches;
	}

	/** Returns the indices of the lines of {@code lines} that also occur in {@code other}. */
	private static int[] indicesOfLinesIn(int[] lines, int[] other) {
		Set<Integer> otherLines = new HashSet<>();
		for (int line : other) {
			otherLines.add(line);
		}
		return IntStream.range(0, lines.length).filter(i -> otherLines.contains(lines[i])).toArray();
	}

	/** Maps each line to an id that is equal for lines that count as equal. */
	private int[] toLineIds(String text, Map<String, Integer> lineIds) {
		// String.lines splits on \n, \r and \r\n; an empty text gives no lines.
		return text.lines().mapToInt(line -> {
			String key = line;
			if (ignoreWhitespace) {
				// All whitespace is removed, including inside the line, so "a b" equals "ab".
				key = line.replaceAll("\\s+", "");
			}
			// The size is read before insertion, so ids count 0, 1, 2 in order of first
			// appearance.
			return lineIds.computeIfAbsent(key, unused -> lineIds.size());
		}).toArray();
	}

	/** Finds the matching lines (pairs of left and right index, in increasing order) of a longest common subsequence. */
	private record Matcher(int[] a, int[] b, List<int[]> matches) {

		/** Adds the matches of the given ranges (end exclusive). */
		private void diff(int aStart, int aEnd, int bStart, int bEnd) {
			// Common prefix lines match directly, without the costly search.
			while (aStart < aEnd && bStart < bEnd && a[aStart] == b[bStart]) {
				matches.add(new int[] { aStart++, bStart++ });
			}
			// The suffix is only counted here. Its matches are added last so the list stays
			// increasing.
			int suffixLength = 0;
			while (aStart < aEnd - suffixLength && bStart < bEnd - suffixLength
					&& a[aEnd - suffixLength - 1] == b[bEnd - suffixLength - 1]) {
				suffixLength++;
			}
			aEnd -= suffixLength;
			bEnd -= suffixLength;
			// If one side is empty, the rest is a pure insertion or deletion with no matches.
			if (aStart < aEnd && bStart < bEnd) {
				int[] snake = findMiddleSnake(aStart, aEnd, bStart, bEnd);
				// The left part goes first, then the snake, then the right part, which keeps
				// matches increasing.
				diff(aStart, snake[0], bStart, snake[1]);
				for (int x = snake[0], y = snake[1]; x < snake[2]; x++, y++) {
					matches.add(new int[] { x, y });
				}
				diff(snake[2], aEnd, snake[3], bEnd);
			}
			for (int i = 0; i < suffixLength; i++) {
				matches.add(new int[] { aEnd + i, bEnd + i });
			}
		}

		/**
		 * Returns the middle snake {start x, start y, end x, end y} of an optimal edit path through the given ranges,
		 * searching forward from the start and backward from the end until the searches meet.
		 */
		private int[] findMiddleSnake(int aStart, int aEnd, int bStart, int bEnd) {
			int n = aEnd - aStart;
			int m = bEnd - bStart;
			int delta = n - m;
			// With odd delta the paths can only meet in a forward step, with even delta only in a
			// backward step.
			boolean odd = (delta & 1) != 0;
			// Half of the largest possible edit distance n + m, rounded up; e.g. n 3 and m 2 give
			// 3 rounds.
			int max = (n + m + 1) / 2;
			// Shifts diagonals -max-1 to max+1 into array indices, since startX reads the
			// neighbours k-1 and k+1.
			int offset = max + 1;
			int[] forward = new int[2 * max + 3];
			int[] backward = new int[2 * max + 3];
			for (int d = 0; d <= max; d++) {
				for (int k = -d; k <= d; k += 2) {
					int x = startX(forward, offset, k, d);
					int y = x - k;
					int startX = x;
					while (x < n && y < m && a[aStart + x] == b[bStart + y]) {
						x++;
						y++;
					}
					forward[offset + k] = x;
					// Forward diagonal k meets backward diagonal c = delta - k.
					int c = delta - k;
					// Only backward diagonals reached in round d-1 hold values. The paths overlap
					// when both x together cover all n lines.
					if (odd && c >= -(d - 1) && c <= d - 1 && x + backward[offset + c] >= n) {
						return new int[] { aStart + startX, bStart + startX - k, aStart + x, bStart + y };
					}
				}
				for (int c = -d; c <= d; c += 2) {
					int x = startX(backward, offset, c, d);
					int y = x - c;
					int startX = x;
					// Backward x and y count lines taken from the ends.
					while (x < n && y < m && a[aEnd - x - 1] == b[bEnd - y - 1]) {
						x++;
						y++;
					}
					backward[offset + c] = x;
					int k = delta - c;
					if (!odd && k >= -d && k <= d && x + forward[offset + k] >= n) {
						// Converts backward distances into absolute positions. The snake starts
						// where the backward slide stopped and ends where it began.
						return new int[] { aEnd - x, bEnd - y, aEnd - startX, bEnd - startX + c };
					}
				}
			}
			// An optimal path meets within max rounds, so this is reached only if that bound does
			// not hold.
			throw new IllegalStateException("The forward and backward searches did not meet.");
		}

		/** Returns the x at which the search on diagonal k in round d starts. */
		private static int startX(int[] furthest, int offset, int k, int d) {
			// Moves down from diagonal k+1 at the lower edge or when that diagonal got further.
			// Otherwise moves right from k-1, adding one to x.
			if (k == -d || (k != d && furthest[offset + k - 1] < furthest[offset + k + 1])) {
				return furthest[offset + k + 1];
			}
			return furthest[offset + k - 1] + 1;
		}
	}
}
