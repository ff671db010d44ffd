package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.conqat.engine.commons.findings.location.ElementLocation;
import org.conqat.engine.commons.findings.location.TextRegionLocation;

/**
 * Builds finding locations in one file from tokens, entities, lines or offsets. Regions have 0-based offsets and
 * 1-based lines, both with inclusive ends. Content is never filtered here, so positions in every
 * {@link ETextViewOption text view} are positions in the text as stored.
 */
public class CheckLocationBuilder {

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The text of the file. */
	private final String text;

	/** The offsets at which the lines start, by 0-based line. */
	private final int[] lineStartOffsets;

	/** Constructor. */
	public CheckLocationBuilder(String uniformPath, String text) {
		this.uniformPath = uniformPath;
		this.text = text;
		List<Integer> starts = new ArrayList<>(List.of(0));
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// "\r\n" ends a line once, at the '\n'. A lone '\r' also ends a line. For "a\r\nb\rc"
			// the starts are [0, 3, 5]. A trailing break adds an empty last line starting at
			// text.length().
			if (c == '\n' || (c == '\r' && (i + 1 == text.length() || text.charAt(i + 1) != '\n'))) {
				starts.add(i + 1);
			}
		}
		this.lineStartOffsets = starts.stream().mapToInt(Integer::intValue).toArray();
	}

	/** Copy constructor for subclasses that add kinds of locations. */
	protected CheckLocationBuilder(CheckLocationBuilder other) {
		this.uniformPath = other.uniformPath;
		this.text = other.text;
		// The array is shared rather than copied. It is private and never written after
		// construction.
		this.lineStartOffsets = other.lineStartOffsets;
	}

	/** Returns the location of the whole file. */
	public ElementLocation forElement() {
		return new ElementLocation(uniformPath);
	}

	/** Returns the region of the token. */
	public TextRegionLocation forToken(IToken token) {
		return betweenTokens(token, token);
	}

	/** Returns the region from the first to the last of the given (non-empty) tokens. */
	public TextRegionLocation forTokens(List<IToken> tokens) {
		if (tokens.isEmpty()) {
			throw new IllegalArgumentException("A location needs at least one token");
		}
		return betweenTokens(tokens.getFirst(), tokens.getLast());
	}

	/** Returns the region from the start of the first to the end of the last token. */
	public TextRegionLocation betweenTokens(IToken first, IToken last) {
		return betweenOffsets(first.getOffset(), last.getEndOffset(), ETextViewOption.UNFILTERED_CONTENT);
	}

	/** Returns the region of all tokens of the entity. */
	public TextRegionLocation forEntity(ShallowEntity entity) {
		return betweenOffsets(entity.getStartOffset(), entity.getEndOffset(), ETextViewOption.UNFILTERED_CONTENT);
	}

	/** Returns the region of the entity's tokens on the line where the entity starts. */
	public TextRegionLocation forEntityFirstLine(ShallowEntity entity) {
		return forEntityFirstLine(entity, ETextViewOption.UNFILTERED_CONTENT);
	}

	/** Returns the region of the entity's tokens on the line where the entity starts, in the given text view. */
	public TextRegionLocation forEntityFirstLine(ShallowEntity entity, ETextViewOption textView) {
		int startOffset = entity.getStartOffset();
		int firstLine = getLine(startOffset);
		// Starting from the entity's end means an entity without tokens still ends at the end of
		// its first line after the clamp below.
		int endOffset = entity.getEndOffset();
		for (IToken token : entity.includedTokens()) {
			if (getLine(token.getOffset()) != firstLine) {
				break;
			}
			endOffset = token.getEndOffset();
		}
		endOffset = Math.min(endOffset, getLastOffsetOfLine(firstLine));
		// The max keeps the end from falling before the start. This happens on an empty line,
		// where getLastOffsetOfLine returns start - 1.
		return betweenOffsets(startOffset, Math.max(endOffset, startOffset), textView);
	}

	/** Returns the region of the given 1-based line without its line break. */
	public TextRegionLocation forLine(int line) {
		return forLine(line, ETextViewOption.UNFILTERED_CONTENT);
	}

	/** Returns the region of the given 1-based line of the given text view without its line break. */
	public TextRegionLocation forLine(int line, ETextViewOption textView) {
		// Valid lines run from 1 to the number of line starts, including the empty last line after
		// a trailing break.
		if (line < 1 || line > lineStartOffsets.length) {
			throw new IllegalArgumentException("Line " + line + " is not in " + uniformPath);
		}
		int startOffset = lineStartOffsets[line - 1];
		return new TextRegionLocation(uniformPath, startOffset, Math.max(startOffset, getLastOffsetOfLine(line)), line,
				line);
	}

	/** Returns the region between the given offsets (the end inclusive) of the given text view. */
	public TextRegionLocation betweenOffsets(int startOffset, int endOffset, ETextViewOption textView) {
		return new TextRegionLocation(uniformPath, startOffset, endOffset, getLine(startOffset), getLine(endOffset));
	}

	/** Returns the 1-based line of the given offset. */
	private int getLine(int offset) {
		int index = Arrays.binarySearch(lineStartOffsets, offset);
		if (index >= 0) {
			return index + 1;
		}
		return -index - 1;
	}

	/** Returns the offset of the last character of the given 1-based line before its line break. */
	private int getLastOffsetOfLine(int line) {
		int end = text.length();
		if (line < lineStartOffsets.length) {
			end = lineStartOffsets[line];
		}
		// Trailing '\r' and '\n' are stripped, but never past the line start. For "ab\r\n" at
		// start 0 the end goes from 4 to 2, and 1 is returned. An empty line returns its start -
		// 1.
		while (end > lineStartOffsets[line - 1] && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r')) {
			end--;
		}
		return end - 1;
	}
}
