package eu.galriro.check.framework.shallowparser.languages.delphi;

import static java.util.Map.entry;

import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.KeywordTerminatedShallowParserBase;

/**
 * Shallow parser for Delphi (see {@link KeywordTerminatedShallowParserBase}); statements end with ";" or before the
 * word that ends the enclosing body (ELSE, END, UNTIL, ...). The bodies of "if", "else", "while", "for", "with" and
 * "on" (an exception handler) are a single statement or a compound statement "begin … end" (which then belongs to
 * them); an if followed by its else (or "else if") is continued. "block" (BEGIN … END), "repeat", "try", "case" and
 * "asm" hold sequences of statements. Declarations are simple statements.
 */
public class DelphiShallowParser extends KeywordTerminatedShallowParserBase {

	/** The blocks by their keywords. */
	private static final Map<String, Block> BLOCKS = Map.ofEntries(entry("if", Block.single("if", "then", "else")),
			entry("else", Block.single("else", "else")), entry("while", Block.single("while", "do")),
			entry("for", Block.single("for", "do")), entry("with", Block.single("with", "do")),
			entry("on", Block.single("on", "do")),
			entry("begin", Block.of(COMPOUND, Set.of("begin"), Map.of(), "end")),
			entry("repeat", Block.of("repeat", Set.of("repeat"), Map.of(), "until")),
			entry("try", Block.of("try", Set.of("try"), Map.of("except", Set.of("except"), "finally",
					Set.of("finally")), "end")),
			entry("case", Block.of("case", Set.of("of"), Map.of("else", Set.of("else")), "end")),
			entry("asm", Block.of("asm", Set.of("asm"), Map.of(), "end")));

	/** The branch "else if", which is one entity, so that the else is not taken for one without body. */
	private static final Block ELSE_IF = Block.single("else if", "then", "else");

	/** Constructor. */
	public DelphiShallowParser(List<IToken> tokens) {
		super(tokens, ELanguage.DELPHI, BLOCKS, Set.of(), true);
	}

	@Override
	protected Block branchBlock(int index) {
		// Checked before the base lookup, because "else" alone maps to a single-statement block
		// whose body would then be the nested if, rather than one "else if" branch.
		if (word(index).equals("else") && word(index + 1).equals("if")) {
			// Like "if", this ends its head at "then" and accepts a following "else", so a chain
			// "else if … else if … else" continues as one statement.
			return ELSE_IF;
		}
		// Every other word, including a lone "else", resolves through the base class.
		return super.branchBlock(index);
	}
}
