package eu.galriro.check.framework.scanner;

/**
 * Scanner for XML and the XML files of SAP HANA views. Whitespace is skipped. "&lt;!-- ... --&gt;" comments are
 * {@link ETokenType#TRADITIONAL_COMMENT}s, processing instructions ("&lt;?...?&gt;") and declarations such as
 * DOCTYPE {@link ETokenType#PREPROCESSOR_DIRECTIVE}s, and CDATA sections {@link ETokenType#STRING_LITERAL}s. Within a
 * tag, "&lt;", "/", "&gt;" and "=" are {@link ETokenType#LEFT_ANGLE_BRACKET}, {@link ETokenType#SLASH},
 * {@link ETokenType#RIGHT_ANGLE_BRACKET} and {@link ETokenType#EQ}, names are identifiers and quoted attribute values
 * string literals. Text between tags is one {@link ETokenType#WORD} up to the next tag, without trailing whitespace.
 */
class XmlScanner extends ScannerBase {

	/** Whether the position is within a tag. */
	private boolean inTag;

	/** Constructor. */
	XmlScanner(String text, ELanguage language, String originId) {
		super(text, language, originId);
	}

	@Override
	protected void scanNext() {
		char c = text.charAt(position);
		if (Character.isWhitespace(c) || c == '\uFEFF') {
			skipTo(position + 1);
		} else if (inTag) {
			scanInTag(c);
		} else if (lookingAt("<!--")) {
			addToken(ETokenType.TRADITIONAL_COMMENT, endAfter("-->"));
		} else if (lookingAt("<![CDATA[")) {
			// CDATA and comments are tested before "<!", which also matches them.
			addToken(ETokenType.STRING_LITERAL, endAfter("]]>"));
		} else if (lookingAt("<?")) {
			addToken(ETokenType.PREPROCESSOR_DIRECTIVE, endAfter("?>"));
		} else if (lookingAt("<!")) {
			addToken(ETokenType.PREPROCESSOR_DIRECTIVE, endAfter(">"));
		} else if (c == '<') {
			// The scanner stays in the tag until ">": "</a>" gives "<", "/", "a" and ">".
			inTag = true;
			addToken(ETokenType.LEFT_ANGLE_BRACKET, position + 1);
		} else {
			// Text between tags runs to the next "<" or the text end.
			int end = text.indexOf('<', position);
			if (end < 0) {
				end = text.length();
			}
			// Stops at the latest at position, whose character is not whitespace because leading
			// whitespace was skipped. "hi there \n<" gives the word "hi there".
			while (Character.isWhitespace(text.charAt(end - 1))) {
				end--;
			}
			addToken(ETokenType.WORD, end);
		}
	}

	/** Scans a token within a tag, which starts with the given character. */
	private void scanInTag(char c) {
		if (c == '>') {
			inTag = false;
			addToken(ETokenType.RIGHT_ANGLE_BRACKET, position + 1);
		} else if (c == '/') {
			addToken(ETokenType.SLASH, position + 1);
		} else if (c == '=') {
			addToken(ETokenType.EQ, position + 1);
		} else if (c == '"' || c == '\'') {
			// The value may span lines; without a closing quote it takes the rest of the text.
			int end = text.indexOf(c, position + 1);
			if (end < 0) {
				addToken(ETokenType.UNTERMINATED_STRING_LITERAL, text.length());
			} else {
				addToken(ETokenType.STRING_LITERAL, end + 1);
			}
		} else if (isNameCharacter(c)) {
			int end = position;
			while (end < text.length() && isNameCharacter(text.charAt(end))) {
				end++;
			}
			addToken(ETokenType.IDENTIFIER, end);
		} else {
			addIllegalCharacter();
		}
	}

	/** Returns whether the character may be part of an XML name (letters, digits, "_", ":", "-" and "."). */
	private static boolean isNameCharacter(char c) {
		return Character.isLetterOrDigit(c) || "_:-.".indexOf(c) >= 0;
	}

	/** Returns the offset after the next occurrence of the delimiter after the position, or the text length. */
	private int endAfter(String delimiter) {
		// The search starts after the two opening characters, so in "<?>" the "?" of "<?" cannot
		// close it. Without the delimiter the token takes the rest of the text.
		int end = text.indexOf(delimiter, position + 2);
		if (end < 0) {
			return text.length();
		}
		return end + delimiter.length();
	}
}
