package com.melnevo.wia;

import org.apache.commons.lang3.StringEscapeUtils;

/** How the text value of a work item field is presented. */
public enum ETextValueMode {

	/** The plain text of the value: HTML tags removed, entities decoded and non-breaking spaces made spaces. */
	WITH_HTML_TAGS_REMOVED;

	/** Returns the value in this mode; null stays null. */
	@SuppressWarnings("deprecation")
	public String apply(String value) {
		if (value == null) {
			return null;
		}
		// Tags are removed before entities are decoded, so an encoded "&lt;b&gt;" ends up as the
		// literal text "<b>" instead of being stripped.
		return StringEscapeUtils.unescapeHtml4(value.replaceAll("<[^>]*>", "")).replace('\u00A0', ' ');
	}
}
