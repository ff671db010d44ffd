package eu.galriro.check.framework.shallowparser.languages.oscript;

import static java.util.Map.entry;

import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.KeywordTerminatedShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;

/**
 * Shallow parser for OScript (see {@link KeywordTerminatedShallowParserBase}); statements and headers end at line ends
 * (and statements at ";"). It creates METHOD entities for functions, TYPE entities for scripts and STATEMENT entities
 * "if" (with its ELSEIF and ELSE branches), "for", "while", "repeat", "switch" (with its CASE and DEFAULT branches) and
 * "simple statement".
 */
public class OScriptShallowParser extends KeywordTerminatedShallowParserBase {

	/** The blocks by their keywords. */
	private static final Map<String, Block> BLOCKS = Map.ofEntries(
			entry("if", Block.of("if", Set.of(), Map.of("elseif", Set.of(), "else", Set.of()), "end")),
			entry("for", Block.of("for", Set.of(), Map.of(), "end")),
			entry("while", Block.of("while", Set.of(), Map.of(), "end")),
			entry("repeat", Block.of("repeat", Set.of(), Map.of(), "until")),
			entry("switch", Block.of("switch", Set.of(), Map.of("case", Set.of(), "default", Set.of()), "end")),
			entry("function", Block.of("function", Set.of(), Map.of(), "end").as(EShallowEntityType.METHOD)),
			entry("script", Block.of("script", Set.of(), Map.of(), "endscript").as(EShallowEntityType.TYPE)));

	/** Constructor. */
	public OScriptShallowParser(List<IToken> tokens) {
		// "repeat" closes on "until" and "script" on "endscript", not on "end" like the other
		// blocks.
		super(tokens, ELanguage.OSCRIPT, BLOCKS, Set.of("public", "private", "override"), false);
	}

	/** Besides the line end, a ";" separates statements on one line. */
	@Override
	protected boolean isStatementEnd(int index) {
		// The base check comes first; ";" only adds ends, so "a = 1; b = 2" on one line gives two
		// statements, the same as two lines.
		return super.isStatementEnd(index) || isAt(index, ETokenType.SEMICOLON);
	}
}
