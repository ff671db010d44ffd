package eu.galriro.check.framework.scanner;

import java.util.List;
import java.util.Map;

/**
 * Scanner for Ada (see {@link KeywordScannerBase}): case-insensitive words, "--" comments, strings in double quotes
 * (a doubled quote stands for one), no line break tokens. A character in single quotes is a character literal unless
 * the quote follows a name or ")", where it is the attribute tick ({@link ETokenType#ATTRIBUTE_INDICATOR}). "ELSIF"
 * is {@link ETokenType#ELSEIF}; "AND", "OR" and "NOT" are {@link ETokenType#ANDAND}, {@link ETokenType#OROR} and
 * {@link ETokenType#NOT}; BEGIN, LOOP, PROCEDURE, ... stay identifiers.
 */
class AdaScanner extends KeywordScannerBase {

	/** The keywords with an own token type, and the words of literals. */
	private static final Map<String, ETokenType> WORDS = words(List.of(ETokenType.ABSTRACT, ETokenType.CASE,
			ETokenType.DO, ETokenType.ELSE, ETokenType.END, ETokenType.FOR, ETokenType.GOTO, ETokenType.IF,
			ETokenType.IN, ETokenType.IS, ETokenType.NEW, ETokenType.OUT, ETokenType.PACKAGE, ETokenType.PRIVATE,
			ETokenType.PROTECTED, ETokenType.RAISE, ETokenType.RETURN, ETokenType.SELECT, ETokenType.THEN,
			ETokenType.TYPE, ETokenType.WHEN, ETokenType.WHILE, ETokenType.WITH, ETokenType.XOR, ETokenType.MOD),
			"elsif", ETokenType.ELSEIF, "and", ETokenType.ANDAND, "or", ETokenType.OROR, "not", ETokenType.NOT, "null",
			ETokenType.NULL_LITERAL);

	/** The operators of Ada besides the common ones. */
	private static final Map<String, ETokenType> OPERATORS = Map.of(":=", ETokenType.ASSIGNMENT, "=>",
			ETokenType.ASSOCIATION, "..", ETokenType.ELLIPSIS, "**", ETokenType.POWER, "/=", ETokenType.NOTEQ, "<<",
			ETokenType.LSHIFT, ">>", ETokenType.RSHIFT, "&", ETokenType.CONCATENATION, "|", ETokenType.OR, "'",
			ETokenType.ATTRIBUTE_INDICATOR);

	/** Constructor. */
	AdaScanner(String text, String originId) {
		super(text, ELanguage.ADA, originId, WORDS, false, OPERATORS, List.of("--"), Map.of(), "\"", (char) 0, null,
				false);
	}

	@Override
	protected boolean scanSpecial(char c) {
		// After a name or ")", a quote is a tick. In "Character'('x')" the tick would otherwise be
		// scanned with "(" as a character literal.
		if (c == '\'' && charAt(position + 2) == '\'' && lastTokenType() != ETokenType.IDENTIFIER
				&& lastTokenType() != ETokenType.RPAREN) {
			// A character literal is three characters: quote, character and quote.
			addToken(ETokenType.CHARACTER_LITERAL, position + 3);
			return true;
		}
		// A quote not taken here is scanned as the attribute tick from the operator table.
		return false;
	}
}
