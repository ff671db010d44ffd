package com.melnevo.service.framework.badge;

import com.google.common.xml.XmlEscapers;
import com.melnevo.service.framework.badge.sections.EBadgeIcon;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal section of a badge with one background color, holding texts and icons. The getters are read by the
 * badge template.
 */
public class Segment {

	/** The color schemes of segments. */
	public enum EStyle {

		/** Grey, for labels. */
		LABEL("#555", "#fff"),

		/** Red, for errors. */
		ERROR("#e05d44", "#fff");

		private final String backgroundColor;

		private final String textColor;

		EStyle(String backgroundColor, String textColor) {
			this.backgroundColor = backgroundColor;
			this.textColor = textColor;
		}
	}

	/** A text placed at a horizontal position of the badge. */
	public static class Text {

		private final double x;

		private final String text;

		private Text(double x, String text) {
			this.x = x;
			this.text = text;
		}

		/** Returns the horizontal position. */
		public double getX() {
			return x;
		}

		/** Returns the text, escaped for XML. */
		public String getText() {
			// Escaped when read, so the stored text stays raw for the width computation, and
			// characters such as < or & cannot break the SVG.
			return XmlEscapers.xmlContentEscaper().escape(text);
		}
	}

	/** An icon placed at a horizontal position of the badge. */
	public static class Icon {

		private final double x;

		private final EBadgeIcon icon;

		private Icon(double x, EBadgeIcon icon) {
			this.x = x;
			this.icon = icon;
		}

		/** Returns the horizontal position. */
		public double getX() {
			return x;
		}

		/** Returns the SVG path data of the icon. */
		public String getPath() {
			return icon.getPath();
		}
	}

	/** The horizontal position of the segment within the badge. */
	private final double x;

	private final EStyle style;

	/**
	 * Grows with every added text, icon or air and never shrinks.
	 */
	private double width = 0;

	private final List<Text> texts = new ArrayList<>();

	private final List<Icon> icons = new ArrayList<>();

	/** Constructor. */
	/* package */ Segment(double x, EStyle style) {
		this.x = x;
		this.style = style;
	}

	/** Adds empty space of the given width at the end. */
	/* package */ void addAir(double airWidth) {
		width += airWidth;
	}

	/** Adds the text at the end. */
	/* package */ void addText(String text) {
		// Placed at the current end before the width grows: in a segment at x 10 that is already
		// 20 wide, the text starts at 30.
		texts.add(new Text(x + width, text));
		width += SvgUtils.computeTextWidth(text);
	}

	/** Adds the icon at the end. */
	/* package */ void addIcon(EBadgeIcon icon) {
		icons.add(new Icon(x + width, icon));
		// Icons take a fixed width regardless of which icon it is.
		width += EBadgeIcon.SIZE;
	}

	/** Returns the horizontal position within the badge. */
	public double getX() {
		return x;
	}

	/** Returns the width. */
	public double getWidth() {
		return width;
	}

	/** Returns the background color. */
	public String getBackgroundColor() {
		return style.backgroundColor;
	}

	/** Returns the color of texts and icons. */
	public String getTextColor() {
		return style.textColor;
	}

	/** Returns the texts. */
	public List<Text> getTexts() {
		// The live list, not a copy.
		return texts;
	}

	/** Returns the icons. */
	public List<Icon> getIcons() {
		return icons;
	}
}
