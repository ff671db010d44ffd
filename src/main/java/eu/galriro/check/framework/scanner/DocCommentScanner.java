package eu.galriro.check.framework.scanner;

/**
 * Scanner for the content of documentation comments (comment markers already removed), e.g. JavaDoc or ABAP Doc.
 * Each line break is an {@link ETokenType#EOL}. An "@name" that starts a line is a block tag of the given type;
 * with inline tags, "{@name" is a {@link ETokenType#JAVADOC_INLINE_TAG}. Braces are {@link ETokenType#LBRACE} and
 * {@link ETokenType#RBRACE}; everything else between whitespace and braces is a {@link ETokenType#WORD}.
 */
class DocCommentScanner extends ScannerBase {

	/** The token type of block tags. */
	private final ETokenType blockTagType;

	/** Whether "{@name" is scanned as inline tag. */
	private final boolean inlineTags;

	/** Whether no token was found yet on the current line. */
	private boolean atLineStart = true;

	/** Constructor. */
	DocCommentScanner(String text, ELanguage language, String originId, ETokenType blockTagType,
			boolean inlineTags) {
		super(text, language, originId);
		this.blockTagType = blockTagType;
		this.inlineTags = inlineTags;
	}

	@Override
	protected void scanNext() {
		char c = text.charAt(position);
		if (isLineBreak(c)) {
			// The line break itself becomes the EOL token, and the flag is reset so that the next
			// line may start with a block tag again.
			addToken(ETokenType.EOL, afterLineBreak(position));
			atLineStart = true;
			return;
		}
		if (Character.isWhitespace(c)) {
			skipTo(position + 1);
			return;
		}
		// The flag is read before it is cleared because only the first token on a line may be a
		// block tag, so in "see @param" the "@param" is a word.
		boolean lineStart = atLineStart;
		atLineStart = false;
		// This is checked before the brace cases so that "{@link" is one inline tag. A "{@"
		// without a letter after it falls through to LBRACE.
		if (inlineTags && lookingAt("{@") && Character.isLetter(charAt(position + 2))) {
			addToken(ETokenType.JAVADOC_INLINE_TAG, endOfTagName(position + 2));
		} else if (c == '{') {
			addToken(ETokenType.LBRACE, position + 1);
		} else if (c == '}') {
			addToken(ETokenType.RBRACE, position + 1);
		} else if (c == '@' && lineStart && Character.isLetter(charAt(position + 1))) {
			addToken(blockTagType, endOfTagName(position + 1));
		} else {
			// Words stop at whitespace and braces, so "x}" gives a WORD and an RBRACE.
			int end = position + 1;
			while (end < text.length() && !Character.isWhitespace(text.charAt(end)) && text.charAt(end) != '{'
					&& text.charAt(end) != '}') {
				end++;
			}
			addToken(ETokenType.WORD, end);
		}
	}

	/** Returns the end of the tag name starting at the given offset. */
	private int endOfTagName(int offset) {
		// For "@param x" the end is right after "param"; digits may follow the first letter, as in
		// "@a1".
		int end = offset;
		while (Character.isLetterOrDigit(charAt(end))) {
			end++;
		}
		return end;
	}
}
