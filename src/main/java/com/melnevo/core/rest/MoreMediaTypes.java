package com.melnevo.core.rest;

import jakarta.ws.rs.core.MediaType;

import java.util.Map;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Media types that {@link MediaType} lacks, and the media types of file extensions. */
public final class MoreMediaTypes {

	/** Comma-separated values. */
	public static final MediaType TEXT_CSV_TYPE = new MediaType("text", "csv");

	/** Zip archives. */
	public static final MediaType APPLICATION_ZIP_TYPE = new MediaType("application", "zip");

	/** The media types of the file extensions (without dot, lower case) of the files the server hands out. */
	public static final Map<String, MediaType> EXTENSIONS = Map.ofEntries(Map.entry("html", MediaType.TEXT_HTML_TYPE),
			Map.entry("htm", MediaType.TEXT_HTML_TYPE), Map.entry("txt", MediaType.TEXT_PLAIN_TYPE),
			Map.entry("css", new MediaType("text", "css")), Map.entry("js", new MediaType("text", "javascript")),
			Map.entry("json", MediaType.APPLICATION_JSON_TYPE), Map.entry("xml", MediaType.APPLICATION_XML_TYPE),
			Map.entry("svg", MediaType.APPLICATION_SVG_XML_TYPE), Map.entry("png", new MediaType("image", "png")),
			Map.entry("jpg", new MediaType("image", "jpeg")), Map.entry("jpeg", new MediaType("image", "jpeg")),
			Map.entry("gif", new MediaType("image", "gif")), Map.entry("ico", new MediaType("image", "x-icon")),
			Map.entry("woff", new MediaType("font", "woff")), Map.entry("woff2", new MediaType("font", "woff2")),
			Map.entry("pdf", new MediaType("application", "pdf")), Map.entry("csv", TEXT_CSV_TYPE),
			Map.entry("zip", APPLICATION_ZIP_TYPE));

	/**
	 * The class only holds constants, and the constructor throws so that no instance is made, even
	 * by reflection. Map.ofEntries makes EXTENSIONS unmodifiable and throws on a duplicate key
	 * while the class loads, so an extension listed twice breaks every use of this class.
	 */
	private MoreMediaTypes() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
