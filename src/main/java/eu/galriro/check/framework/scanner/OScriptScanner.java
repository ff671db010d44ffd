package eu.galriro.check.framework.scanner;

import java.util.List;
import java.util.Map;

/**
 * Scanner for OScript (see {@link KeywordScannerBase}): case-insensitive words, "//" and "/* ... *&#47;" comments,
 * strings in double or single quotes with backslash escapes, and line breaks outside brackets as
 * {@link ETokenType#EOL} tokens, since a line ends a statement; a backslash at the end of a line continues it.
 * "ELSEIF" is {@link ETokenType#ELSEIF}, "Undefined" the null literal; FUNCTION, REPEAT, UNTIL, ... stay identifiers.
 */
class OScriptScanner extends KeywordScannerBase {

	/** The keywords with an own token type, and the words of literals. */
	private static final Map<String, ETokenType> WORDS = words(List.of(ETokenType.BREAK, ETokenType.CASE,
			ETokenType.CONTINUE, ETokenType.DEFAULT, ETokenType.ELSE, ETokenType.ELSEIF, ETokenType.END,
			ETokenType.FOR, ETokenType.GOTO, ETokenType.IF, ETokenType.IN, ETokenType.RETURN, ETokenType.SWITCH,
			ETokenType.WHILE), "and", ETokenType.ANDAND, "or", ETokenType.OROR, "not", ETokenType.NOT, "undefined",
			ETokenType.NULL_LITERAL);

	/** The operators of OScript besides the common ones. */
	private static final Map<String, ETokenType> OPERATORS = Map.ofEntries(Map.entry("==", ETokenType.EQEQ),
			Map.entry("!=", ETokenType.NOTEQ), Map.entry("&&", ETokenType.ANDAND), Map.entry("||", ETokenType.OROR),
			Map.entry("!", ETokenType.NOT), Map.entry("+=", ETokenType.PLUSEQ), Map.entry("-=", ETokenType.MINUSEQ),
			Map.entry("{", ETokenType.LBRACE), Map.entry("}", ETokenType.RBRACE), Map.entry("%", ETokenType.MOD),
			Map.entry("&", ETokenType.AND), Map.entry("|", ETokenType.OR), Map.entry("^", ETokenType.XOR),
			Map.entry("~", ETokenType.COMP), Map.entry("?", ETokenType.QUESTION), Map.entry("<<", ETokenType.LSHIFT),
			Map.entry(">>", ETokenType.RSHIFT), Map.entry("$", ETokenType.DOLLAR));

	/** Constructor. */
	OScriptScanner(String text, String originId) {
		// false makes words case-insensitive, so the WORDS keys are lowercase ("undefined"). Both
		// quote characters open strings, a backslash escapes inside them, and a trailing backslash
		// continues the line.
		super(text, ELanguage.OSCRIPT, originId, WORDS, false, OPERATORS, List.of("//"), Map.of("/*", "*/"), "\"'",
				'\\', "\\", true);
	}
}
