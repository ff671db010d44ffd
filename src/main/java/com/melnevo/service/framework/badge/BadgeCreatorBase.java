package com.melnevo.service.framework.badge;

import com.melnevo.service.framework.badge.sections.EBadgeIcon;

import java.nio.charset.StandardCharsets;

/** Base class of badge creators; creates the badges that report errors. */
public abstract class BadgeCreatorBase {

	/** Text of the label segment of error badges. */
	private static final String LABEL = "melnevo";

	/** Margin around the icon and text of error badges. */
	private static final int ICON_MARGIN = 4;

	/** Returns the SVG badge (UTF-8) telling that the user is not logged in. */
	public static byte[] createUnauthorizedBadge() {
		return createErrorBadge(EBadgeIcon.LOCK, "unauthorized");
	}

	/** Returns the SVG badge (UTF-8) telling that the user lacks the permissions. */
	public static byte[] createInsufficientRightsBadge() {
		return createErrorBadge(EBadgeIcon.LOCK, "insufficient rights");
	}

	/** Returns the SVG badge (UTF-8) showing the error message. */
	public static byte[] createErrorBadgeWithMessage(String message) {
		// A null message still produces a readable badge with the generic text "error".
		return createErrorBadge(EBadgeIcon.WARNING, message == null ? "error" : message);
	}

	private static byte[] createErrorBadge(EBadgeIcon icon, String text) {
		BadgeBuilder badge = new BadgeBuilder();
		badge.textSegment(LABEL).withStyle(Segment.EStyle.LABEL);
		badge.iconTextSegment(icon, text, ICON_MARGIN).withStyle(Segment.EStyle.ERROR);
		// Encoded as UTF-8, as the public methods promise, so non-ASCII messages keep their
		// characters.
		return badge.toSvg().getBytes(StandardCharsets.UTF_8);
	}
}
