package eu.galriro.check.framework.core.phase;

/**
 * The views on the code of a file that a check can request. Filtered views leave out the regions excluded from
 * analysis; preprocessed views show the code after the (C family) preprocessor. Each view has the text view its
 * offsets refer to.
 */
public enum ECodeViewOption {

	/** Filtered code, not preprocessed. */
	FILTERED(ETextViewOption.FILTERED_CONTENT),

	/** Filtered code after preprocessing. */
	FILTERED_PREPROCESSED(ETextViewOption.FILTERED_CONTENT),

	/** The code as stored, not preprocessed. */
	UNFILTERED(ETextViewOption.UNFILTERED_CONTENT),

	/** The code as stored, after preprocessing. */
	UNFILTERED_PREPROCESSED(ETextViewOption.UNFILTERED_CONTENT);

	/** The text view whose offsets and lines the tokens and entities of this code view use. */
	public final ETextViewOption textView;

	/**
	 * A preprocessed view shares the text view of its unpreprocessed sibling. For example,
	 * FILTERED_PREPROCESSED offsets refer to FILTERED_CONTENT, since no preprocessed text view
	 * exists.
	 */
	ECodeViewOption(ETextViewOption textView) {
		this.textView = textView;
	}

	/** The views on the text of a file. */
	public enum ETextViewOption {

		/** The text with the regions excluded from analysis left out. */
		FILTERED_CONTENT,

		/** The text as stored. */
		UNFILTERED_CONTENT
	}
}
