package com.melnevo.service.framework.badge;

import com.melnevo.service.framework.badge.sections.EBadgeIcon;

/**
 * Fills a new segment, appended to the badge when the builder is created, from left to right in a fluent way.
 */
public class SegmentBuilder {

	/** First step of building a segment: choosing its style. */
	@FunctionalInterface
	public interface RequireStyle {

		/** Creates the segment with the given style. */
		SegmentBuilder withStyle(Segment.EStyle style);
	}

	/**
	 * The segment being filled; it is already part of the badge, so every append shows up there.
	 */
	private final Segment segment;

	/** Constructor. */
	public SegmentBuilder(BadgeBuilder badge, Segment.EStyle style) {
		// The badge's full width is read before the segment is added, so it does not yet include
		// this segment.
		segment = new Segment(badge.getFullWidth(), style);
		badge.segments.add(segment);
	}

	/** Appends empty space of the given width. */
	public SegmentBuilder air(int width) {
		segment.addAir(width);
		return this;
	}

	/** Appends the text. */
	public SegmentBuilder text(String text) {
		segment.addText(text);
		return this;
	}

	/** Appends the icon. */
	public SegmentBuilder icon(EBadgeIcon icon) {
		segment.addIcon(icon);
		return this;
	}
}
