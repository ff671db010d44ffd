package eu.galriro.check.framework.core;

/** What a check or extraction phase needs from its context beyond the text and tokens of the file. */
public enum ECheckParameter {

	/** The shallow-parsed entities of the file. */
	ABSTRACT_SYNTAX_TREE,

	/** Type resolution of the names used in the file. */
	TYPE_RESOLUTION,

	/** The macro expansions and other replacements of the C preprocessor. */
	PREPROCESSOR_EXPANSIONS,

	/** The translation unit parsed by clang. */
	CLANG
}
