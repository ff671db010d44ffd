package eu.galriro.check.framework.scanner;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scanner for PHP source code (see {@link BraceScannerBase}; line breaks are no tokens). Text outside the PHP tags
 * ("&lt;?php", "&lt;?=" or "&lt;?" up to "?&gt;") is skipped like whitespace; a closing tag that ends a statement (not
 * after a semicolon, brace or colon, comments aside, or at the start) is therefore a {@link ETokenType#SEMICOLON}. "#"
 * starts an end-of-line comment; such comments, and "//" comments, end at a closing tag on their line. Variables
 * ("$name") are identifiers, "$this" is {@link ETokenType#THIS}; names qualified by backslashes are single identifiers.
 * Strings in single or double quotes (which may span lines) and heredoc or nowdoc strings are string literals. Keywords
 * are case-insensitive; "and", "or" and "xor" are {@link ETokenType#ANDAND}, {@link ETokenType#OROR} and {@link
 * ETokenType#XOR}. "-&gt;" is {@link ETokenType#POINTERTO}, "?-&gt;" {@link ETokenType#SAFECALL_OPERATOR}, "=&gt;"
 * {@link ETokenType#EQGT}, "::" {@link ETokenType#SCOPE}, "??" {@link ETokenType#DOUBLE_QUESTION}, and "." and ".=" are
 * {@link ETokenType#CONCATENATION}. Keywords without an own token type (e.g. "function", "foreach", "echo",
 * "namespace", "use") stay identifiers.
 */
class PhpScanner extends BraceScannerBase {

	/** The keywords with an own token type, and the words of literals and logical operators. */
	private static final Map<String, ETokenType> WORDS = new HashMap<>(words(List.of(ETokenType.ABSTRACT,
			ETokenType.AS, ETokenType.BREAK, ETokenType.CASE, ETokenType.CATCH, ETokenType.CLASS, ETokenType.CONST,
			ETokenType.CONTINUE, ETokenType.DEFAULT, ETokenType.DO, ETokenType.ELSE, ETokenType.ELSEIF,
			ETokenType.ENUM, ETokenType.EXTENDS, ETokenType.FINAL, ETokenType.FINALLY, ETokenType.FOR,
			ETokenType.GLOBAL, ETokenType.GOTO, ETokenType.IF, ETokenType.IMPLEMENTS, ETokenType.INSTANCEOF,
			ETokenType.INTERFACE, ETokenType.NEW, ETokenType.PRIVATE, ETokenType.PROTECTED, ETokenType.PUBLIC,
			ETokenType.RETURN, ETokenType.STATIC, ETokenType.SWITCH, ETokenType.THROW, ETokenType.TRY,
			ETokenType.VAR, ETokenType.WHILE, ETokenType.YIELD), "null"));

	static {
		// WORDS is a HashMap copy so these logical words can be added. Keys must be lowercase,
		// because wordKey lowercases every word before lookup.
		WORDS.put("and", ETokenType.ANDAND);
		WORDS.put("or", ETokenType.OROR);
		WORDS.put("xor", ETokenType.XOR);
	}

	/** The operators of PHP besides the common ones. */
	private static final Map<String, ETokenType> OPERATORS = Map.ofEntries(Map.entry("===", ETokenType.EQEQEQ),
			Map.entry("!==", ETokenType.NOTEQEQ), Map.entry("->", ETokenType.POINTERTO),
			Map.entry("?->", ETokenType.SAFECALL_OPERATOR), Map.entry("=>", ETokenType.EQGT),
			Map.entry("::", ETokenType.SCOPE), Map.entry("??", ETokenType.DOUBLE_QUESTION),
			Map.entry("**=", ETokenType.POWEREQ), Map.entry("**", ETokenType.POWER),
			Map.entry("...", ETokenType.ELLIPSIS), Map.entry(".=", ETokenType.CONCATENATION),
			Map.entry(".", ETokenType.CONCATENATION));

	/** The types of the tokens after which a closing tag ends no statement. */
	private static final Set<ETokenType> STATEMENT_ENDS = EnumSet.of(ETokenType.SEMICOLON, ETokenType.LBRACE,
			ETokenType.RBRACE, ETokenType.COLON);

	/** The opening tags, longest first. */
	private static final List<String> OPENING_TAGS = List.of("<?php", "<?=", "<?");

	/** Whether the position is within the PHP tags. */
	private boolean inPhp = false;

	/** Constructor. */
	PhpScanner(String text, String originId) {
		// false: line breaks produce no tokens in PHP.
		super(text, ELanguage.PHP, originId, WORDS, OPERATORS, false);
	}

	@Override
	protected void scanNext() {
		if (!inPhp) {
			// Outside PHP everything up to the next "<?" is skipped. With no tag left, the rest of
			// the text yields no tokens.
			int tag = text.indexOf("<?", position);
			if (tag < 0) {
				skipTo(text.length());
				return;
			}
			// The longest tag is tried first, so "<?php" is not read as "<?" followed by the name
			// "php". orElseThrow cannot fire, because "<?" was found at tag.
			String opening = OPENING_TAGS.stream().filter(candidate -> text.startsWith(candidate, tag)).findFirst()
					.orElseThrow();
			skipTo(tag + opening.length());
			inPhp = true;
		} else if (lookingAt("?>")) {
			// Comments are passed over. "<?php echo 1 ?>" gets a SEMICOLON for the tag, while
			// "<?php echo 1; ?>" or a tag with no code before it gets none.
			ETokenType last = lastCodeTokenType();
			if (last == null || STATEMENT_ENDS.contains(last)) {
				skipTo(position + 2);
			} else {
				addToken(ETokenType.SEMICOLON, position + 2);
			}
			// After the closing tag, text is skipped again until the next opening tag.
			inPhp = false;
		} else if (lookingAt("//")) {
			// "//" is handled here rather than by the base scanner so that the comment stops at a
			// closing tag on its line.
			addToken(ETokenType.END_OF_LINE_COMMENT, lineCommentEnd());
		} else {
			super.scanNext();
		}
	}

	/** Returns the type of the last token found that is no comment, or null if there is none. */
	private ETokenType lastCodeTokenType() {
		// Searches backwards past comments. Returns null if the token list holds only comments or
		// nothing.
		for (int i = tokens.size() - 1; i >= 0; i--) {
			ETokenType type = tokens.get(i).getType();
			if (type.getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				return type;
			}
		}
		return null;
	}

	/** Returns the end of the line comment at the position: the line break or a closing tag before it. */
	private int lineCommentEnd() {
		int end = endOfLine(position);
		int tag = text.substring(position, end).indexOf("?>");
		if (tag >= 0) {
			// The comment ends before "?>", so the tag is scanned next and leaves PHP mode. "# x
			// ?>" gives the comment "# x ".
			return position + tag;
		}
		return end;
	}

	@Override
	protected boolean scanLiteral(char c) {
		if (c == '#') {
			addToken(ETokenType.END_OF_LINE_COMMENT, lineCommentEnd());
		} else if (c == '$' && isIdentifierStart(charAt(position + 1))) {
			int end = identifierEnd(position + 1);
			// Only an identifier exactly 5 characters long ("$this") is THIS. "$thisVar" stays an
			// identifier.
			addToken(text.startsWith("$this", position) && end == position + 5 ? ETokenType.THIS
					: ETokenType.IDENTIFIER, end);
		} else if (c == '\\' && isIdentifierStart(charAt(position + 1))) {
			// A leading backslash starts a qualified name, e.g. "\Foo\Bar" as one identifier.
			addToken(ETokenType.IDENTIFIER, wordEnd(position + 1));
		} else if (c == '"' || c == '\'') {
			// Both quote kinds are scanned the same way and may span lines.
			scanString(1, String.valueOf(c), true, false, false, ETokenType.STRING_LITERAL,
					ETokenType.UNTERMINATED_STRING_LITERAL);
		} else if (lookingAt("<<<") && isIdentifierStart(charAt(heredocLabelStart()))) {
			scanHeredoc();
		} else {
			return false;
		}
		return true;
	}

	/** Returns the offset of the label of the heredoc or nowdoc at the position (after blanks and a quote). */
	private int heredocLabelStart() {
		int i = position + 3;
		// Skips blanks and the quote around a nowdoc label, as in "<<< 'EOT'".
		while (charAt(i) == ' ' || charAt(i) == '\t' || charAt(i) == '\'' || charAt(i) == '"') {
			i++;
		}
		return i;
	}

	/** Scans a heredoc or nowdoc up to the line that starts (after blanks) with its label. */
	private void scanHeredoc() {
		int labelStart = heredocLabelStart();
		// The label stops at the end of the name, so a nowdoc's closing quote is not part of it.
		String label = text.substring(labelStart, identifierEnd(labelStart));
		// Multiline mode lets the closing label be indented. "\b" keeps "EOTX" from closing "EOT".
		// The search starts after the opening label.
		Matcher closing = Pattern.compile("(?m)^[ \\t]*" + Pattern.quote(label) + "\\b").matcher(text);
		if (closing.find(identifierEnd(labelStart))) {
			// The token ends right after the closing label. A following ";" is scanned as its own
			// token.
			addToken(ETokenType.STRING_LITERAL, closing.end());
		} else {
			// Without a closing label, the literal takes the rest of the text.
			addToken(ETokenType.UNTERMINATED_STRING_LITERAL, text.length());
		}
	}

	@Override
	protected int wordEnd(int offset) {
		int end = identifierEnd(offset);
		// Names joined by backslashes form one word, e.g. "Foo\Bar\baz". A backslash not followed
		// by a name start stays outside the word.
		while (charAt(end) == '\\' && isIdentifierStart(charAt(end + 1))) {
			end = identifierEnd(end + 1);
		}
		return end;
	}

	@Override
	protected String wordKey(String word) {
		// Locale.ROOT keeps case folding independent of the default locale, so e.g. "IF" always
		// maps to "if".
		return word.toLowerCase(Locale.ROOT);
	}

	@Override
	protected void scanWord(int end) {
		// A qualified name is never a keyword, so "Foo\Class" stays an identifier.
		if (text.substring(position, end).indexOf('\\') >= 0) {
			addToken(ETokenType.IDENTIFIER, end);
		} else {
			super.scanWord(end);
		}
	}
}
