package eu.galriro.check.framework.core;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * A file to run checks on.
 *
 * @param uniformPath the uniform path of the file, used in findings and as origin of its tokens
 * @param language the language of the file
 * @param text the content of the file
 * @param testCode whether the file is test code (decides which checks with a {@link Check#target()} run)
 * @param workItem for {@link ELanguage#NL_REQUIREMENTS}, {@link ELanguage#NL_TESTS} and {@link ELanguage#NL_ISSUES}
 *            files, the work item whose text the file is (see {@link ICheckContext#getWorkItem(Class)}); else null
 */
public record SourceFile(String uniformPath, ELanguage language, String text, boolean testCode, Object workItem) {

	/** Constructor for a file that is no work item. */
	public SourceFile(String uniformPath, ELanguage language, String text, boolean testCode) {
		// Passes null as the work item, which is what the record holds for every file that is not
		// the text of a work item.
		this(uniformPath, language, text, testCode, null);
	}
}
