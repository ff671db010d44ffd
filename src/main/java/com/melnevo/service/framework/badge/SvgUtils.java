package com.melnevo.service.framework.badge;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;

/**
 * Helpers for sizing text in generated SVG badges, based on font metrics from the local system.
 */
public class SvgUtils {

	/**
	 * Checked in order; the first family present on the system wins.
	 */
	private static final List<String> DESIRED_FONTS = Arrays.asList("DejaVu Sans", "Verdana", "Geneva");

	/** Try to compute the width of the given text when rendered into an SVG badge. */
	public static int computeTextWidth(String text) {
		// Identity transform with anti-aliasing and fractional metrics, so widths are not rounded
		// per glyph.
		FontRenderContext fontRenderContext = new FontRenderContext(new AffineTransform(), true, true);
		Rectangle2D textRectangle = determineFont().getStringBounds(text, fontRenderContext);
		// Rounds up so the badge is never narrower than the text, e.g. 41.2 becomes 42.
		return (int) Math.ceil(textRectangle.getWidth());
	}

	/** Try to load a font that is available on the system, so its metrics can be used. */
	public static Font determineFont() {
		// Queries all installed font families on every call; this runs once per computed width.
		Set<String> availableFontNames = CollectionUtils
				.asHashSet(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		for (String desiredFontName : DESIRED_FONTS) {
			if (availableFontNames.contains(desiredFontName)) {
				// Size 12 plain; text widths are only meaningful for badges drawn with this size.
				return new Font(desiredFontName, Font.PLAIN, 12);
			}
		}
		// fallback
		return new Font("SansSerif", Font.PLAIN, 12);
	}

}
