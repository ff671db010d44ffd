package eu.galriro.check.framework.shallowparser.languages.matlab;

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
 * Shallow parser for MATLAB (see {@link KeywordTerminatedShallowParserBase}); statements and headers end at line ends,
 * ";" and ",". It creates METHOD entities for functions (whose END may be missing), TYPE entities for class definitions
 * and STATEMENT entities "if" (with its ELSEIF and ELSE branches), "for", "parfor", "while", "switch" (with its CASE
 * and OTHERWISE branches), "try" (with its CATCH branch), the sections of class definitions and "simple statement".
 */
public class MatlabShallowParser extends KeywordTerminatedShallowParserBase {

	/** The blocks by their keywords. */
	private static final Map<String, Block> BLOCKS = Map.ofEntries(
			entry("if", Block.of("if", Set.of(), Map.of("elseif", Set.of(), "else", Set.of()), "end")),
			entry("for", Block.of("for", Set.of(), Map.of(), "end")),
			entry("parfor", Block.of("parfor", Set.of(), Map.of(), "end")),
			entry("while", Block.of("while", Set.of(), Map.of(), "end")),
			entry("switch", Block.of("switch", Set.of(), Map.of("case", Set.of(), "otherwise", Set.of()), "end")),
			entry("try", Block.of("try", Set.of(), Map.of("catch", Set.of()), "end")),
			entry("function", Block.of("function", Set.of(), Map.of(), "end").as(EShallowEntityType.METHOD)),
			entry("classdef", Block.of("classdef", Set.of(), Map.of(), "end").as(EShallowEntityType.TYPE)),
			entry("properties", Block.of("properties", Set.of(), Map.of(), "end")),
			entry("methods", Block.of("methods", Set.of(), Map.of(), "end")),
			entry("events", Block.of("events", Set.of(), Map.of(), "end")));

	/** Constructor. */
	public MatlabShallowParser(List<IToken> tokens) {
		// Every block here closes on "end". Only if, switch and try have branch keywords, and only
		// function and classdef get an entity type other than statement.
		super(tokens, ELanguage.MATLAB, BLOCKS, Set.of(), false);
	}

	/** Besides the line end and ";", a "," outside brackets separates statements (e.g. in "if x, y = 1, end"). */
	@Override
	protected boolean isStatementEnd(int index) {
		// The base check comes first, so the comma only adds statement ends: a line end or ";"
		// still ends a statement, and "a = 1, b = 2" on one line gives two.
		return super.isStatementEnd(index) || isAt(index, ETokenType.COMMA);
	}
}
