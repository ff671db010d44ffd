package org.conqat.lib.commons.string;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Static helpers for strings: emptiness, prefixes and suffixes, splitting and joining, line handling, escaping and the
 * UTF-8 conversion between strings and bytes.
 */
public final class StringUtils {

	/** The line separator of the platform. */
	public static final String LINE_SEPARATOR = System.lineSeparator();

	/**
	 * Escape map for {@link #escapeChars(String, Map)} and {@link #unescapeChars(String, Map)} that writes a newline as
	 * the two characters {@code \n}, so multi-line text fits on a single line.
	 */
	public static final Map<String, String> ESCAPE_NEWLINE = Map.of("\n", "\\n");

	/** The escape character used by {@link #concatWithEscapeCharacter(Collection, String)}. */
	private static final String ESCAPE_CHARACTER = "\\";

	/** Matches one line break: CRLF, CR or LF. */
	private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("\r\n|\r|\n");

	/** Matches whitespace characters. */
	private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

	private StringUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the text is {@code null} or has length 0. Whitespace is not considered empty. */
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/** Returns the text, or the empty string if it is {@code null}. */
	public static String emptyIfNull(String text) {
		return text == null ? "" : text;
	}

	/** Returns the text, or {@code null} if it is empty. */
	public static String nullIfEmpty(String text) {
		return isEmpty(text) ? null : text;
	}

	/** Returns the text, or the default value if the text is {@code null} or empty. */
	public static String defaultIfNullOrEmpty(String text, String defaultValue) {
		return isEmpty(text) ? defaultValue : text;
	}

	/** Returns the alternative if the text is {@code null} or empty, else the text itself. */
	public static String isEmptyOrElse(String text, String alternative) {
		// Gives the same result as defaultIfNullOrEmpty, with the arguments in the same order.
		return defaultIfNullOrEmpty(text, alternative);
	}

	/** Returns the UTF-8 encoding of the text. */
	public static byte[] stringToBytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** Decodes UTF-8 bytes to a string. */
	public static String bytesToString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Decodes a string of hexadecimal digits (two per byte, either case) to bytes. */
	public static byte[] decodeFromHex(String hex) {
		// Throws IllegalArgumentException for an odd number of digits or a character that is not
		// hexadecimal.
		return HexFormat.of().parseHex(hex);
	}

	/** Removes the prefix once from the start of the text, if the text starts with it. */
	public static String stripPrefix(String text, String prefix) {
		if (text.startsWith(prefix)) {
			// An empty prefix always matches and leaves the text unchanged.
			return text.substring(prefix.length());
		}
		return text;
	}

	/** Removes the suffix once from the end of the text, if the text ends with it. */
	public static String stripSuffix(String text, String suffix) {
		if (text.endsWith(suffix)) {
			return text.substring(0, text.length() - suffix.length());
		}
		return text;
	}

	/** Removes the given string once from the start and once from the end of the text, where present. */
	public static String strip(String text, String stripped) {
		// Example: strip("'a'", "'") gives "a". strip("'", "'") gives "", because the suffix check
		// sees the already stripped text.
		return stripSuffix(stripPrefix(text, stripped), stripped);
	}

	/** Appends the suffix unless the text already ends with it. */
	public static String ensureEndsWith(String text, String suffix) {
		if (text.endsWith(suffix)) {
			return text;
		}
		return text + suffix;
	}

	/** Returns whether the text starts with at least one of the prefixes. */
	public static boolean startsWithOneOf(String text, String... prefixes) {
		for (String prefix : prefixes) {
			if (text.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the text ends with the suffix, ignoring case. */
	public static boolean endsWithIgnoreCase(String text, String suffix) {
		int start = text.length() - suffix.length();
		// A suffix longer than the text gives a negative start and so false.
		return start >= 0 && text.regionMatches(true, start, suffix, 0, suffix.length());
	}

	/** Returns the text with its first character in upper case. */
	public static String capitalize(String text) {
		if (isEmpty(text)) {
			return text;
		}
		// Only the first char changes; the rest keeps its case. A null text is returned as null.
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	/** Returns the word with an appended "s" unless the count is exactly 1. */
	public static String pluralize(String word, int count) {
		// A count of 0 also gives the plural, e.g. 0 files.
		if (count == 1) {
			return word;
		}
		return word + "s";
	}

	/** Returns the part of the text before the first separator, or the whole text if it has none. */
	public static String getFirstPart(String text, char separator) {
		int index = text.indexOf(separator);
		if (index < 0) {
			return text;
		}
		return text.substring(0, index);
	}

	/** Returns the part of the text after the last separator, or the whole text if it has none. */
	public static String getLastPart(String text, char separator) {
		// Without a separator, lastIndexOf gives -1, so the substring starts at 0 and the whole
		// text is returned.
		return text.substring(text.lastIndexOf(separator) + 1);
	}

	/** Returns the part of the text after the last separator, or the whole text if it has none. */
	public static String getLastPart(String text, String separator) {
		int index = text.lastIndexOf(separator);
		// A separator longer than one character needs this check, since -1 plus its length would
		// cut the text.
		if (index < 0) {
			return text;
		}
		return text.substring(index + separator.length());
	}

	/**
	 * Splits the text at the first separator into the parts before and after it. Without a separator, the first part
	 * is the whole text and the second is empty.
	 */
	public static Pair<String, String> splitAtFirst(String text, char separator) {
		return splitAt(text, text.indexOf(separator));
	}

	/**
	 * Splits the text at the last separator into the parts before and after it. Without a separator, the first part is
	 * the whole text and the second is empty.
	 */
	public static Pair<String, String> splitAtLast(String text, char separator) {
		return splitAt(text, text.lastIndexOf(separator));
	}

	/** Splits the text around the single character at the index; a negative index leaves the text whole. */
	private static Pair<String, String> splitAt(String text, int index) {
		if (index < 0) {
			return new Pair<>(text, "");
		}
		// The separator is a single character, hence the + 1.
		return new Pair<>(text.substring(0, index), text.substring(index + 1));
	}

	/**
	 * Splits the text at each occurrence of the (literal) separator. Parts are trimmed and empty parts dropped, so
	 * {@code "a, b,"} gives {@code [a, b]}. A {@code null} or empty text gives an empty list.
	 */
	public static List<String> splitToList(String text, String separator) {
		List<String> result = new ArrayList<>();
		if (isEmpty(text)) {
			return result;
		}
		// Quoted so the separator matches literally, e.g. "." or "|".
		for (String part : text.split(Pattern.quote(separator))) {
			String trimmed = part.trim();
			if (!trimmed.isEmpty()) {
				result.add(trimmed);
			}
		}
		return result;
	}

	/**
	 * Splits the text into its lines at CRLF, CR or LF. A text ending with a line break has an empty last line; an
	 * empty text has no lines.
	 */
	public static String[] splitLines(String text) {
		// Without this check, splitting an empty text would give one empty line.
		if (isEmpty(text)) {
			return new String[0];
		}
		// Limit -1 keeps trailing empty strings, so "a\n" gives "a" and "". CRLF is tried before
		// CR, so it splits only once.
		return LINE_BREAK_PATTERN.split(text, -1);
	}

	/** Same as {@link #splitLines(String)}, as a modifiable list. */
	public static List<String> splitLinesAsList(String text) {
		// Copied into an ArrayList because Arrays.asList has a fixed size.
		return new ArrayList<>(Arrays.asList(splitLines(text)));
	}

	/**
	 * Returns the number of lines of the text: 0 for an empty text, else the number of line breaks plus one, so
	 * {@code "a\nb"} has 2 lines.
	 */
	public static int countLines(String text) {
		// Example: "a\nb\n" counts 3 lines, the last one empty.
		return splitLines(text).length;
	}

	/** Replaces each line break (CRLF, CR or LF) of the text with the replacement. */
	public static String replaceLineBreaks(String text, String replacement) {
		// quoteReplacement makes $ and \ in the replacement literal, so "$1" is inserted as
		// written.
		return LINE_BREAK_PATTERN.matcher(text).replaceAll(Matcher.quoteReplacement(replacement));
	}

	/** Converts all line breaks (CRLF, CR or LF) to LF, independent of the platform. */
	public static String normalizeLineSeparatorsPlatformIndependent(String text) {
		// Example: "a\r\nb\rc" becomes "a\nb\nc".
		return replaceLineBreaks(text, "\n");
	}

	/** Returns how often the character occurs in the text. */
	public static int countCharacter(String text, char character) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == character) {
				count++;
			}
		}
		return count;
	}

	/** Returns the start index of the first match of the pattern in the text, or -1 if it does not occur. */
	public static int indexOfMatch(String text, Pattern pattern) {
		Matcher matcher = pattern.matcher(text);
		// find searches the whole text, not only its start.
		if (matcher.find()) {
			return matcher.start();
		}
		return -1;
	}

	/** Removes all whitespace characters from the text. */
	public static String removeWhitespace(String text) {
		// \s without flags covers only ASCII whitespace, so a no-break space stays.
		return WHITESPACE_PATTERN.matcher(text).replaceAll("");
	}

	/** Removes all double quote characters from the text. */
	public static String removeDoubleQuotes(String text) {
		return text.replace("\"", "");
	}

	/** Cuts the text to at most the given number of characters, appending "..." if it was cut. */
	public static String truncateWithThreeDots(String text, int maxLength) {
		return truncate(text, maxLength, "...");
	}

	/** Cuts the text to at most the given number of characters, appending an ellipsis "…" if it was cut. */
	public static String truncateWithEllipsis(String text, int maxLength) {
		return truncate(text, maxLength, "\u2026");
	}

	/** Cuts the text to the maximal length and appends the marker if it was longer. */
	private static String truncate(String text, int maxLength, String marker) {
		if (text.length() <= maxLength) {
			return text;
		}
		// The result can exceed maxLength by the marker's length: "abcdef" at 3 gives "abc...".
		return text.substring(0, maxLength) + marker;
	}

	/** Joins the string representations of the elements, separated by the separator. */
	public static String concat(Iterable<?> elements, String separator) {
		StringJoiner joiner = new StringJoiner(separator);
		for (Object element : elements) {
			// null elements appear as "null".
			joiner.add(String.valueOf(element));
		}
		return joiner.toString();
	}

	/**
	 * Joins the values with the delimiter. Backslashes and delimiters inside a value are preceded by a backslash, so
	 * each value survives splitting at unescaped delimiters (see {@code CollectionUtils.parseMultiValueStringToList}).
	 */
	public static String concatWithEscapeCharacter(Collection<String> values, String delimiter) {
		StringJoiner joiner = new StringJoiner(delimiter);
		for (String value : values) {
			// Backslashes are doubled before delimiters are escaped. In the other order, the
			// backslash added before a delimiter would be doubled as well. With ",", the values
			// a,b and c\ give a\,b,c\\.
			joiner.add(value.replace(ESCAPE_CHARACTER, ESCAPE_CHARACTER + ESCAPE_CHARACTER).replace(delimiter,
					ESCAPE_CHARACTER + delimiter));
		}
		return joiner.toString();
	}

	/** Renders the map as {@code key=value} entries sorted by key and separated by ", ". */
	public static String toString(Map<?, ?> map) {
		Map<String, Object> sorted = new TreeMap<>();
		// Keys are ordered by their string form. Keys with equal string forms collapse, and only
		// one of their entries is kept.
		map.forEach((key, value) -> sorted.put(String.valueOf(key), value));
		StringJoiner joiner = new StringJoiner(", ");
		sorted.forEach((key, value) -> joiner.add(key + "=" + value));
		return joiner.toString();
	}

	/**
	 * Replaces every occurrence of a key of the escape map with its value, in one pass from left to right, so
	 * replacements are never escaped again. Where keys overlap, the longest one wins.
	 */
	public static String escapeChars(String text, Map<String, String> escapes) {
		return replaceAll(text, escapes);
	}

	/** Reverts {@link #escapeChars(String, Map)}: replaces every value of the escape map with its key. */
	public static String unescapeChars(String text, Map<String, String> escapes) {
		Map<String, String> reversed = new TreeMap<>();
		// If two keys share an escaped value, only one of them survives the reversal.
		escapes.forEach((original, escaped) -> reversed.put(escaped, original));
		return replaceAll(text, reversed);
	}

	/** Replaces occurrences of the map's keys by their values in a single left-to-right pass. */
	private static String replaceAll(String text, Map<String, String> replacements) {
		StringBuilder result = new StringBuilder();
		int i = 0;
		// Replaced text is appended and skipped, never scanned again, so an escape such as \n is
		// not escaped a second time.
		while (i < text.length()) {
			String match = null;
			for (String key : replacements.keySet()) {
				// Empty keys are ignored, since matching one would never advance i. The longest
				// key at i wins: with keys "a" and "ab", "abc" has "ab" replaced.
				if (!key.isEmpty() && text.startsWith(key, i) && (match == null || key.length() > match.length())) {
					match = key;
				}
			}
			if (match == null) {
				result.append(text.charAt(i));
				i++;
			} else {
				result.append(replacements.get(match));
				// Skips the whole matched key.
				i += match.length();
			}
		}
		return result.toString();
	}
}
