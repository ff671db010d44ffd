package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.repository.git.GitContentUpdater;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The content updater of an ABAP connector: the Git content updater with the ABAP text filter, content excludes and
 * encoding that the descriptor passes, which also leaves out the customer modifications of SAP objects made on
 * systems that the modification system-id pattern does not match.
 */
public class AbapContentUpdater extends GitContentUpdater {

	/** The trigger parameter with the pattern of the system ids whose modifications are analysed. */
	public static final String MODIFICATIONS_SYSTEM_ID_PARAMETER = "abap-modifications-system-id";

	/**
	 * The first line of a modification block, {@code *{ <kind> <modification id> …}, whose id starts with the id of
	 * the system it was made on.
	 */
	private static final Pattern MODIFICATION_START = Pattern.compile("^\\*\\{\\s+\\w+\\s+(\\w{3})\\w*");

	/** The last line of a modification block, {@code *} <kind>}. */
	private static final Pattern MODIFICATION_END = Pattern.compile("^\\*\\}");

	/** The pattern of the system ids whose modifications are analysed; empty: all. */
	@StepParameter(value = MODIFICATIONS_SYSTEM_ID_PARAMETER, optional = true)
	private String modificationsSystemIdsRegex = "";

	/** Blanks the modification blocks (with their marker lines) whose system id the pattern does not match. */
	@Override
	protected String filterContent(String content) {
		// Without a pattern every modification is kept and the line scan is skipped.
		if (modificationsSystemIdsRegex.isEmpty()) {
			return content;
		}
		// Compiled on each call, so an invalid pattern throws PatternSyntaxException here.
		Pattern systemIds = Pattern.compile(modificationsSystemIdsRegex);
		StringBuilder result = new StringBuilder();
		boolean excluded = false;
		// Splitting after each \n keeps the line ends, and limit -1 keeps the trailing piece:
		// "a\nb\n" gives ["a\n", "b\n", ""], so the joined lines rebuild the content.
		for (String line : content.split("(?<=\n)", -1)) {
			Matcher start = MODIFICATION_START.matcher(line);
			if (start.find()) {
				// Decided anew at every start line from the first three id characters. matches()
				// needs all three to fit the pattern.
				excluded = !systemIds.matcher(start.group(1)).matches();
			}
			// Only characters other than line breaks become blanks, so the line count and the
			// offsets of the kept code stay the same.
			result.append(excluded ? line.replaceAll("[^\r\n]", " ") : line);
			// Reset after appending, so the end line itself is blanked too.
			if (MODIFICATION_END.matcher(line).find()) {
				excluded = false;
			}
		}
		return result.toString();
	}
}
