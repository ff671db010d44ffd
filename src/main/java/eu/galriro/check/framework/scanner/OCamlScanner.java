package eu.galriro.check.framework.scanner;

import java.util.List;
import java.util.Map;

/**
 * Scanner for OCaml (see {@link KeywordScannerBase}): case-sensitive words (a name may hold primes, as in "x'"),
 * nestable "(* ... *)" comments, strings in double quotes with backslash escapes, no line break tokens. A character
 * in single quotes ("'a'", "'\n'") is a character literal, a quote before a name without closing quote a type
 * variable (an identifier). ";;" is two {@link ETokenType#SEMICOLON}s; FUN, MATCH, BEGIN, ... stay identifiers.
 */
class OCamlScanner extends KeywordScannerBase {

	/** The keywords with an own token type, and the words of literals. */
	private static final Map<String, ETokenType> WORDS = words(List.of(ETokenType.CLASS, ETokenType.DO,
			ETokenType.ELSE, ETokenType.END, ETokenType.FOR, ETokenType.IF, ETokenType.IN, ETokenType.LET,
			ETokenType.NEW, ETokenType.OPEN, ETokenType.STRUCT, ETokenType.THEN, ETokenType.TRY, ETokenType.TYPE,
			ETokenType.VAL, ETokenType.WHEN, ETokenType.WHILE, ETokenType.WITH));

	/** The operators of OCaml besides the common ones. */
	private static final Map<String, ETokenType> OPERATORS = Map.ofEntries(Map.entry("->", ETokenType.ARROW),
			Map.entry("<-", ETokenType.ASSIGNMENT), Map.entry(":=", ETokenType.ASSIGNMENT),
			Map.entry("::", ETokenType.DOUBLE_COLON), Map.entry("|", ETokenType.OR), Map.entry("||", ETokenType.OROR),
			Map.entry("&&", ETokenType.ANDAND), Map.entry("@", ETokenType.AT_OPERATOR),
			Map.entry("^", ETokenType.CONCATENATION), Map.entry("==", ETokenType.EQEQ), Map.entry("!=", ETokenType.NOTEQ),
			Map.entry("{", ETokenType.LBRACE), Map.entry("}", ETokenType.RBRACE), Map.entry("~", ETokenType.TILDE),
			Map.entry("?", ETokenType.QUESTION), Map.entry("!", ETokenType.EXCLAMATION),
			Map.entry("**", ETokenType.POWER), Map.entry("#", ETokenType.SCOPE));

	/** Constructor. */
	OCamlScanner(String text, String originId) {
		// No comment delimiters are given here, because nesting "(* *)" comments are scanned in
		// scanSpecial. The null and false mean no line continuation and no EOL tokens.
		super(text, ELanguage.OCAML, originId, WORDS, true, OPERATORS, List.of(), Map.of(), "\"", '\\', null,
				false);
	}

	@Override
	protected boolean scanSpecial(char c) {
		if (lookingAt("(*")) {
			// Comments nest, so "(* a (* b *) c *)" is one comment.
			addToken(ETokenType.TRADITIONAL_COMMENT, nestedBlockCommentEnd("(*", "*)"));
		} else if (c == '\'' && charAt(position + 1) == '\\') {
			// The search starts 3 characters in, so the escaped quote in "'\''" (quote, backslash,
			// quote, quote) is skipped and the closing one at offset 3 is found.
			int end = text.indexOf('\'', position + 3);
			// Without a closing quote, the token runs to the end of the line.
			addToken(ETokenType.CHARACTER_LITERAL, end < 0 ? endOfLine(position) : end + 1);
		} else if (c == '\'' && charAt(position + 2) == '\'') {
			// "'a'" is exactly 3 characters. This test must precede the type variable case, since
			// wordEnd takes primes and would read "a'" as a name.
			addToken(ETokenType.CHARACTER_LITERAL, position + 3);
		} else if (c == '\'' && isIdentifierStart(charAt(position + 1))) {
			// "'a" with no closing quote is a type variable. The token includes the leading quote.
			addToken(ETokenType.IDENTIFIER, wordEnd(position + 1));
		} else {
			return false;
		}
		return true;
	}

	@Override
	protected int wordEnd(int offset) {
		int end = offset;
		// Primes are part of names, so "x'" and "x''" are single identifiers.
		while (isIdentifierPart(charAt(end)) || charAt(end) == '\'') {
			end++;
		}
		return end;
	}
}
