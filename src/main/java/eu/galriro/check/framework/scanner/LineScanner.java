package eu.galriro.check.framework.scanner;

/**
 * Scanner for line-based text. Each line break ("\r\n" counts once) is an {@link ETokenType#EOL}, other whitespace is
 * skipped, and each run of other characters is a {@link ETokenType#WORD}.
 */
class LineScanner extends ScannerBase {

	/** Constructor. */
	LineScanner(String text, String originId) {
		super(text, ELanguage.LINE, originId);
	}

	@Override
	protected void scanNext() {
		char c = text.charAt(position);
		if (isLineBreak(c)) {
			// "\r\n" gives one EOL token that covers both characters.
			addToken(ETokenType.EOL, afterLineBreak(position));
		} else if (Character.isWhitespace(c)) {
			skipTo(position + 1);
		} else {
			int end = position;
			// The bound check is needed because the last word may run to the end of the text.
			while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
				end++;
			}
			addToken(ETokenType.WORD, end);
		}
	}
}
