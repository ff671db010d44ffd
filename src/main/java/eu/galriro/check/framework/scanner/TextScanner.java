package eu.galriro.check.framework.scanner;

import java.util.Map;

/**
 * Scanner for natural-language text. Runs of letters, digits and underscores are {@link ETokenType#WORD}s, common
 * punctuation has its own types, any other character is an {@link ETokenType#ILLEGAL_CHARACTER}. A single line
 * break is an {@link ETokenType#EOL}; line breaks separated by blank space only (paragraph breaks) form one
 * {@link ETokenType#MULTIPLE_EOL}.
 */
class TextScanner extends ScannerBase {

	/** The punctuation characters with their own token types. */
	private static final Map<Character, ETokenType> PUNCTUATION = Map.ofEntries(Map.entry('.', ETokenType.DOT),
			Map.entry(',', ETokenType.COMMA), Map.entry(';', ETokenType.SEMICOLON), Map.entry(':', ETokenType.COLON),
			Map.entry('?', ETokenType.QUESTION), Map.entry('!', ETokenType.EXCLAMATION),
			Map.entry('(', ETokenType.LPAREN), Map.entry(')', ETokenType.RPAREN), Map.entry('[', ETokenType.LBRACK),
			Map.entry(']', ETokenType.RBRACK), Map.entry('{', ETokenType.LBRACE), Map.entry('}', ETokenType.RBRACE));

	/** Constructor. */
	TextScanner(String text, ELanguage language, String originId) {
		super(text, language, originId);
	}

	@Override
	protected void scanNext() {
		char c = text.charAt(position);
		if (isLineBreak(c)) {
			scanLineBreaks();
		} else if (Character.isWhitespace(c)) {
			skipTo(position + 1);
		} else if (isWordPart(text.codePointAt(position))) {
			int end = position;
			while (end < text.length() && isWordPart(text.codePointAt(end))) {
				end += Character.charCount(text.codePointAt(end));
			}
			addToken(ETokenType.WORD, end);
		} else if (PUNCTUATION.containsKey(c)) {
			addToken(PUNCTUATION.get(c), position + 1);
		} else {
			// Any other character, such as "-" or "'", becomes an illegal character.
			addIllegalCharacter();
		}
	}

	/** Scans one line break, or several separated by blank space only. */
	private void scanLineBreaks() {
		// E.g. "\n  \n\n" gives one MULTIPLE_EOL with three line breaks, while "\n  x" gives an
		// EOL and leaves the spaces.
		int end = afterLineBreak(position);
		int lineBreaks = 1;
		while (true) {
			int next = end;
			while (next < text.length() && Character.isWhitespace(text.charAt(next))
					&& !isLineBreak(text.charAt(next))) {
				next++;
			}
			// Blank space after the last line break stays outside the token and is skipped later.
			if (next >= text.length() || !isLineBreak(text.charAt(next))) {
				break;
			}
			end = afterLineBreak(next);
			lineBreaks++;
		}
		addToken(lineBreaks > 1 ? ETokenType.MULTIPLE_EOL : ETokenType.EOL, end);
	}

	/** Returns whether the code point belongs to a word. */
	private static boolean isWordPart(int codePoint) {
		return Character.isLetterOrDigit(codePoint) || codePoint == '_';
	}
}
