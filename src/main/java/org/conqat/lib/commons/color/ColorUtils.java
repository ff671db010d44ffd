package org.conqat.lib.commons.color;

import java.awt.Color;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for {@link Color}s. */
public final class ColorUtils {

	/** Matches HTML hex colors of the form {@code #AABBCC}. */
	private static final Pattern HEX_COLOR_PATTERN = Pattern.compile("#[0-9a-fA-F]{6}");

	/** The simple color names (lower case) of the constants in {@link Color}. */
	private static final Map<String, Color> COLORS_BY_NAME = Map.ofEntries(Map.entry("black", Color.BLACK),
			Map.entry("blue", Color.BLUE), Map.entry("cyan", Color.CYAN), Map.entry("darkgray", Color.DARK_GRAY),
			Map.entry("gray", Color.GRAY), Map.entry("green", Color.GREEN), Map.entry("lightgray", Color.LIGHT_GRAY),
			Map.entry("magenta", Color.MAGENTA), Map.entry("orange", Color.ORANGE), Map.entry("pink", Color.PINK),
			Map.entry("red", Color.RED), Map.entry("white", Color.WHITE), Map.entry("yellow", Color.YELLOW));

	private ColorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Parses a color given as {@code #AABBCC} or as a simple color name such as "red" or "darkGray" (ignoring case and
	 * underscores). Returns {@code null} if the string is neither.
	 */
	public static Color fromString(String colorString) {
		// A null argument throws; whitespace around the value is allowed.
		String trimmed = colorString.trim();
		// Requires exactly six hex digits. Short or alpha forms fall through to the name lookup
		// and give null.
		if (HEX_COLOR_PATTERN.matcher(trimmed).matches()) {
			// The digits form an opaque RGB value, e.g. #FF8000 gives red 255, green 128, blue 0.
			return new Color(Integer.parseInt(trimmed.substring(1), 16));
		}
		// Locale.ROOT keeps lower-casing independent of the default locale, e.g. "Dark_Gray"
		// becomes "darkgray".
		return COLORS_BY_NAME.get(trimmed.replace("_", "").toLowerCase(Locale.ROOT));
	}
}
