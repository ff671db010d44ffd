package com.melnevo.core.findings;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.conqat.lib.commons.string.StringUtils;

/**
 * The id of an SAP Code Inspector (SCI) check as the findings name it: the check name (the ABAP class of the check,
 * which may carry a namespace such as {@code /ABC/CL_CHECK}), optionally followed by {@value #SEPARATOR} and the code
 * of one of the check's messages. Without a message code the check name alone identifies the documentation.
 */
public record SciCheckId(String checkName, String messageCode) {

	/** Separates the check name from the message code. */
	public static final String SEPARATOR = ":";

	/** Suffix of the file that holds the documentation of a check. */
	private static final String DOCUMENTATION_FILE_SUFFIX = ".html";

	/** Splits the id at its first {@value #SEPARATOR}; an id without one has an empty message code. */
	public static SciCheckId from(String sciCheckId) {
		// Only the first separator splits the id, so "CL_X:A:B" gives check "CL_X" and message
		// code "A:B".
		int separator = sciCheckId.indexOf(SEPARATOR);
		if (separator < 0) {
			// The message code is empty, never null.
			return new SciCheckId(sciCheckId, "");
		}
		return new SciCheckId(sciCheckId.substring(0, separator), sciCheckId.substring(separator + 1));
	}

	/**
	 * Returns the name of the HTML file that holds the documentation of the check id: the id with every character
	 * that may not stand in a file name escaped, so that each id has its own file in the folder of its SAP system.
	 * Fails for an id without check name.
	 */
	public static String deriveFileNameFromCheckId(String sciCheckId) throws SciFormatException {
		// An id such as ":01" or " :01" has a blank check name and is rejected. Whitespace around
		// the name is ignored for this test only.
		if (StringUtils.isEmpty(from(sciCheckId).checkName().trim())) {
			throw new SciFormatException("The SCI check id '" + sciCheckId + "' names no check.");
		}
		// "/" and ":" are escaped, so "/ABC/CL_CHECK:01" gives "%2FABC%2FCL_CHECK%3A01.html" and
		// the namespace creates no subfolders.
		return URLEncoder.encode(sciCheckId, StandardCharsets.UTF_8) + DOCUMENTATION_FILE_SUFFIX;
	}
}
