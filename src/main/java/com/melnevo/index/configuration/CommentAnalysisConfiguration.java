package com.melnevo.index.configuration;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Which languages the comment analysis supports. Comment classification tells commented-out code from other comments,
 * so it needs a language whose comments can hold code of the language: not natural-language, plain-text, doc-comment
 * or model and data languages.
 */
public final class CommentAnalysisConfiguration {

	/** The languages whose comments are not classified. */
	private static final Set<ELanguage> LANGUAGES_WITHOUT_COMMENT_CLASSIFICATION = EnumSet.of(ELanguage.ABAPDOC,
			ELanguage.JAVADOC, ELanguage.JAVADOC_MARKDOWN, ELanguage.LINE, ELanguage.TEXT, ELanguage.NL_ISSUES,
			ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS, ELanguage.SIMULINK, ELanguage.HANA_VIEW, ELanguage.XML,
			ELanguage.KUBERNETES, ELanguage.ABAP_DDIC);

	private CommentAnalysisConfiguration() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether comment classification is supported for at least one of the languages, given by their
	 * {@link ELanguage} names. Names of unknown languages are ignored.
	 */
	public static boolean isCommentClassificationSupportedFromStringSet(Set<String> languageNames) {
		// Names must equal the enum names exactly; names that match no language are ignored. An
		// empty set gives false.
		return Arrays.stream(ELanguage.values()).filter(language -> languageNames.contains(language.name()))
				.anyMatch(language -> !LANGUAGES_WITHOUT_COMMENT_CLASSIFICATION.contains(language));
	}
}
