package eu.galriro.check.framework.scanner;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scanner for MATLAB (see {@link KeywordScannerBase}): case-sensitive words, "%" comments and "%{ ... %}" block
 * comments, strings in double quotes and line breaks outside brackets as {@link ETokenType#EOL} tokens; "..." at the
 * end of a line continues it. A single quote directly after a name, number, closing bracket or another transpose is
 * the transpose operator ({@link ETokenType#COMP}), elsewhere it opens a character array (a string literal in which
 * a doubled quote stands for one). FUNCTION, OTHERWISE, PARFOR, ... stay identifiers.
 */
class MatlabScanner extends KeywordScannerBase {

	/** The keywords with an own token type, and the words of literals. */
	private static final Map<String, ETokenType> WORDS = words(List.of(ETokenType.BREAK, ETokenType.CASE,
			ETokenType.CATCH, ETokenType.CONTINUE, ETokenType.ELSE, ETokenType.ELSEIF, ETokenType.END,
			ETokenType.FOR, ETokenType.GLOBAL, ETokenType.IF, ETokenType.RETURN, ETokenType.SWITCH, ETokenType.TRY,
			ETokenType.WHILE));

	/** The operators of MATLAB besides the common ones. */
	private static final Map<String, ETokenType> OPERATORS = Map.ofEntries(Map.entry("==", ETokenType.EQEQ),
			Map.entry("~=", ETokenType.NOTEQ), Map.entry("&&", ETokenType.ANDAND), Map.entry("||", ETokenType.OROR),
			Map.entry("~", ETokenType.NOT), Map.entry("&", ETokenType.AND), Map.entry("|", ETokenType.OR),
			Map.entry("^", ETokenType.POWER), Map.entry(".^", ETokenType.POWER), Map.entry(".*", ETokenType.MULT),
			Map.entry("./", ETokenType.DIV), Map.entry("\\", ETokenType.DIV), Map.entry("@", ETokenType.AT_OPERATOR),
			Map.entry("{", ETokenType.LBRACE), Map.entry("}", ETokenType.RBRACE), Map.entry(".'", ETokenType.COMP));

	/** The token types after which a directly following single quote transposes. */
	private static final Set<ETokenType> TRANSPOSABLE = Set.of(ETokenType.IDENTIFIER, ETokenType.INTEGER_LITERAL,
			ETokenType.FLOATING_POINT_LITERAL, ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE,
			ETokenType.COMP, ETokenType.END);

	/** Constructor. */
	MatlabScanner(String text, String originId) {
		// (char) 0 is the escape argument, so MATLAB strings get no escape character. "..."
		// continues a line, and the last true asks for EOL tokens.
		super(text, ELanguage.MATLAB, originId, WORDS, true, OPERATORS, List.of("%"), Map.of("%{", "%}"), "\"",
				(char) 0, "...", true);
	}

	@Override
	protected boolean scanSpecial(char c) {
		if (c != '\'') {
			return false;
		}
		// A quote is a transpose only if it directly touches a transposable token. For "a'", a
		// ends at offset 0 and the quote is at 1. In "a '" the blank makes it a string. At the
		// start of the text it is always a string.
		if (!tokens.isEmpty() && TRANSPOSABLE.contains(lastTokenType())
				&& tokens.getLast().getEndOffset() + 1 == position) {
			addToken(ETokenType.COMP, position + 1);
		} else {
			// stringEnd is expected to treat a doubled quote as part of the string, as the class
			// comment describes.
			addToken(ETokenType.STRING_LITERAL, stringEnd(position));
		}
		return true;
	}
}
