package eu.galriro.check.framework.core.option;

/** The types of the values of {@link ToolCheckOption}s. */
public enum EToolCheckOptionType {

	/** A text of one line. */
	STRING,

	/** A text of several lines. */
	MULTILINE_STRING,

	/** A whole number. */
	INTEGER,

	/** A truth value. */
	BOOLEAN
}
