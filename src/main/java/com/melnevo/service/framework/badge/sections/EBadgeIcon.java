package com.melnevo.service.framework.badge.sections;

/** Icons that badge segments can show: SVG path data drawn in a 14 by 14 box. */
public enum EBadgeIcon {

	/** A closed padlock. */
	LOCK("M4 6V4a3 3 0 0 1 6 0v2h1v7H3V6zm1.5 0h3V4a1.5 1.5 0 0 0-3 0z"),

	/** An exclamation mark in a triangle. */
	WARNING("M7 1l6.5 12h-13zm-.8 4v4h1.6V5zm0 5v1.6h1.6V10z");

	/** The width and height of every icon. */
	public static final int SIZE = 14;

	/** The SVG path data. */
	private final String path;

	/**
	 * The path coordinates are meant to fit the SIZE by SIZE box, since every icon is drawn at
	 * that size.
	 */
	EBadgeIcon(String path) {
		this.path = path;
	}

	/** Returns the SVG path data. */
	public String getPath() {
		return path;
	}
}
