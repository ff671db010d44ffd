package com.melnevo.service.framework.badge;

import com.melnevo.core.utils.VelocityEngineUtils;
import com.melnevo.service.framework.badge.sections.EBadgeIcon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BadgeBuilder {

    private static final String BADGE_TEMPLATE_PATH = "com/melnevo/service/framework/badge/badge-template.vm";
    private static final String TEMPLATE_FULL_WIDTH_IDENTIFIER = "fullWidth";
    private static final String TEMPLATE_SEGMENTS_IDENTIFIER = "segments";

    /**
     * Segments appear in the badge in the order they are added here.
     */
    List<Segment> segments = new ArrayList<>();

    /**
     * Creates a new segment builder which allows to set the style of the segment and to incrementally configure the
     * segment in a fluent way.
     */
    public SegmentBuilder.RequireStyle segment() {
        return style -> new SegmentBuilder(this, style);
    }

    /**
     * Creates a new segment builder which configures the given text with the default margin on both sides.
     */
    public SegmentBuilder.RequireStyle textSegment(String text) {
        // Pads the text with the default margin on both sides, e.g. 6 + text width + 6.
        return style -> new SegmentBuilder(this, style).air(DEFAULT_TEXT_SEGMENT_MARGIN).text(text).air(DEFAULT_TEXT_SEGMENT_MARGIN);
    }

    /**
     * Creates a new segment builder which configures the given icon and text separated by the given margin.
     */
    public SegmentBuilder.RequireStyle iconTextSegment(EBadgeIcon icon, String text, int margin) {
        // The same margin is used three times: before the icon, between icon and text, and after
        // the text.
        return style -> new SegmentBuilder(this, style).air(margin).icon(icon).air(margin).text(text).air(margin);
    }

    public double getFullWidth() {
        // The badge width is the sum of all segment widths and is empty-safe: with no segments it
        // is 0.
        return segments.stream().mapToDouble(Segment::getWidth).sum();
    }

    public String toSvg() {
        // The rendered template is flattened to one line: each line is trimmed and blank lines
        // dropped. A line not starting with "<" is text content, so it gets one leading space to
        // keep it apart from what precedes it.
        return Arrays
                .stream(VelocityEngineUtils.renderTemplate(BADGE_TEMPLATE_PATH,
                        Map.of(TEMPLATE_SEGMENTS_IDENTIFIER, segments,
                                TEMPLATE_FULL_WIDTH_IDENTIFIER, getFullWidth())).split("\n"))
                .map(String::trim).filter(line -> !line.isBlank())
                .map(line -> line.startsWith("<") ? line : " " + line)
                .collect(Collectors.joining());
    }

    private static final int DEFAULT_TEXT_SEGMENT_MARGIN = 6;
}
