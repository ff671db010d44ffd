package org.conqat.engine.commons.findings.location;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The location of a region of an element's text. The offsets (0-based character positions, the end inclusive) and
 * lines (1-based, the end inclusive) are "raw": they refer to the text as stored, before any preprocessing.
 */
public class TextRegionLocation extends ElementLocation {

	private static final long serialVersionUID = 1L;

	/** Offset of the first character of the region. */
	@JsonProperty("rawStartOffset")
	private final int rawStartOffset;

	/** Offset of the last character of the region. */
	@JsonProperty("rawEndOffset")
	private final int rawEndOffset;

	/** Line of the first character of the region. */
	@JsonProperty("rawStartLine")
	private final int rawStartLine;

	/** Line of the last character of the region. */
	@JsonProperty("rawEndLine")
	private final int rawEndLine;

	/** Constructor. */
	@JsonCreator
	public TextRegionLocation(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("rawStartOffset") int rawStartOffset, @JsonProperty("rawEndOffset") int rawEndOffset,
			@JsonProperty("rawStartLine") int rawStartLine, @JsonProperty("rawEndLine") int rawEndLine) {
		// Values are stored as given. Callers keep start <= end for both offsets and lines.
		super(uniformPath);
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
	}

	/** Returns the offset of the first character of the region. */
	public int getRawStartOffset() {
		return rawStartOffset;
	}

	/** Returns the offset of the last character of the region. */
	public int getRawEndOffset() {
		return rawEndOffset;
	}

	/** Returns the (1-based) line of the first character of the region. */
	public int getRawStartLine() {
		return rawStartLine;
	}

	/** Returns the (1-based) line of the last character of the region. */
	public int getRawEndLine() {
		return rawEndLine;
	}

	/** Returns {@code path:line} or {@code path:startLine-endLine}. */
	@Override
	public String toLocationString() {
		// For example, "src/A.java:3" for a single line and "src/A.java:3-5" for a range.
		if (rawStartLine == rawEndLine) {
			return getUniformPath() + ":" + rawStartLine;
		}
		return getUniformPath() + ":" + rawStartLine + "-" + rawEndLine;
	}

	@Override
	public boolean equals(Object other) {
		// super.equals already requires the exact same class and path, so the cast below cannot
		// fail.
		if (!super.equals(other)) {
			return false;
		}
		TextRegionLocation location = (TextRegionLocation) other;
		return rawStartOffset == location.rawStartOffset && rawEndOffset == location.rawEndOffset
				&& rawStartLine == location.rawStartLine && rawEndLine == location.rawEndLine;
	}

	@Override
	public int hashCode() {
		// Covers the same fields as equals.
		return Objects.hash(getUniformPath(), rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);
	}
}
