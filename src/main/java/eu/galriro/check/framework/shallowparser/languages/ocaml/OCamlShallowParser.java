package eu.galriro.check.framework.shallowparser.languages.ocaml;

import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.KeywordTerminatedShallowParserBase;

/**
 * Shallow parser for OCaml (see {@link KeywordTerminatedShallowParserBase}): the expressions of a sequence and the
 * top-level phrases end with ";" or ";;" outside parentheses, brackets and braces (so list and record elements do
 * not), or before a definition that starts a line: "type", "open", "module", "exception" or "external", or a "let"
 * that does not follow a token after which an expression goes on ("in", "=", "->", ...). Each is a "simple
 * statement" named by its first token.
 */
public class OCamlShallowParser extends KeywordTerminatedShallowParserBase {

	/** The words that start a definition. */
	private static final Set<String> DEFINITIONS = Set.of("type", "open", "module", "exception", "external");

	/** The tokens after which a "let" on the next line is part of the expression. */
	private static final Set<String> EXPRESSION_GOES_ON = Set.of("in", "=", "->", "then", "else", "(", "begin", "do",
			"with", "|", "let", ":=", "<-", "&&", "||", "::", "@", "^");

	/** Constructor. */
	public OCamlShallowParser(List<IToken> tokens) {
		super(tokens, ELanguage.OCAML, Map.of(), Set.of(), false);
	}

	@Override
	protected boolean startsStatement(int index) {
		// Only a token that starts a line can start a statement. The index must be at least 1,
		// since the token before it is read.
		if (tokens.get(index - 1).getLineNumber() == tokens.get(index).getLineNumber()) {
			return false;
		}
		// E.g. "let x = 1 in" followed by "let y = x" on the next line stays one phrase, because
		// the second "let" follows "in".
		return DEFINITIONS.contains(word(index))
				|| (word(index).equals("let") && !EXPRESSION_GOES_ON.contains(word(index - 1)));
	}
}
