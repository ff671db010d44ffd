package eu.galriro.check.framework.core;

/** How the findings of a check are reported when it is enabled in an analysis profile. */
public enum EFindingEnablement {

	/** Findings are red (severe). */
	RED,

	/** Findings are yellow. */
	YELLOW,

	/** The severity is chosen automatically. */
	AUTO,

	/** The check is disabled. */
	OFF
}
