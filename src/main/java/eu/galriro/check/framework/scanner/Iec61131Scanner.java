package eu.galriro.check.framework.scanner;

import java.util.List;
import java.util.Map;

/**
 * Scanner for IEC 61131-3 Structured Text (see {@link KeywordScannerBase}): case-insensitive words (a "#" belongs to
 * the word, as in the typed literal "T#5s"), "(* ... *)", "/* ... *&#47;" and "//" comments, strings in single or
 * double quotes with "$" escapes, no line break tokens. "ELSIF" is {@link ETokenType#ELSEIF}; END_IF, END_VAR,
 * FUNCTION_BLOCK, ... stay identifiers.
 */
class Iec61131Scanner extends KeywordScannerBase {

	/** The keywords with an own token type, and the words of literals. */
	private static final Map<String, ETokenType> WORDS = words(List.of(ETokenType.CASE, ETokenType.CONTINUE,
			ETokenType.DO, ETokenType.ELSE, ETokenType.FOR, ETokenType.IF, ETokenType.PROGRAM, ETokenType.RETURN,
			ETokenType.STRUCT, ETokenType.THEN, ETokenType.TYPE, ETokenType.VAR, ETokenType.WHILE, ETokenType.XOR,
			ETokenType.MOD), "elsif", ETokenType.ELSEIF, "and", ETokenType.ANDAND, "or", ETokenType.OROR, "not",
			ETokenType.NOT);

	/** The operators of IEC 61131-3 besides the common ones. */
	private static final Map<String, ETokenType> OPERATORS = Map.of(":=", ETokenType.ASSIGNMENT, "=>",
			ETokenType.ARROW, "..", ETokenType.ELLIPSIS, "**", ETokenType.POWER, "&", ETokenType.AND, "^",
			ETokenType.POINTERTO);

	/** Constructor. */
	Iec61131Scanner(String text, String originId) {
		// Words are case-insensitive, '$' escapes within strings, and there is no continuation
		// marker and no EOL token.
		super(text, ELanguage.IEC61131, originId, WORDS, false, OPERATORS, List.of("//"),
				Map.of("(*", "*)", "/*", "*/"), "'\"", '$', null, false);
	}

	@Override
	protected int wordEnd(int offset) {
		int end = identifierEnd(offset);
		// Each "#" joins the next identifier part, so "T#5s" is one word and "INT#16#FF" one as
		// well.
		while (charAt(end) == '#') {
			end = identifierEnd(end + 1);
		}
		return end;
	}
}
