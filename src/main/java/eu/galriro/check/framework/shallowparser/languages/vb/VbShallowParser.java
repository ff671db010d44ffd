package eu.galriro.check.framework.shallowparser.languages.vb;

import static java.util.Map.entry;

import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.KeywordTerminatedShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;

/**
 * Shallow parser for Visual Basic (see {@link KeywordTerminatedShallowParserBase}); statements end at line ends and
 * ":", and also before ELSE (in a one-line If). It creates MODULE entities for namespaces and modules, TYPE entities
 * for classes, structures, interfaces and enums, METHOD entities for subs, functions and properties (after their
 * modifiers), and STATEMENT entities "if" (with its ELSEIF and ELSE branches; an If with statements after THEN on its
 * line ends with that line), "for" (up to NEXT), "while", "do" (up to LOOP), "select" (with its CASE branches),
 * "with", "try" (with its CATCH and FINALLY branches) and "simple statement".
 */
public class VbShallowParser extends KeywordTerminatedShallowParserBase {

	/** The blocks by their keywords. */
	private static final Map<String, Block> BLOCKS = Map.ofEntries(
			entry("if", Block.of("if", Set.of("then"), Map.of("elseif", Set.of("then"), "else", Set.of("else")),
					"end")),
			entry("for", Block.of("for", Set.of(), Map.of(), "next")),
			entry("while", Block.of("while", Set.of(), Map.of(), "wend", "end")),
			entry("do", Block.of("do", Set.of(), Map.of(), "loop")),
			entry("select", Block.of("select", Set.of(), Map.of("case", Set.of()), "end")),
			entry("with", Block.of("with", Set.of(), Map.of(), "end")),
			entry("try", Block.of("try", Set.of(), Map.of("catch", Set.of(), "finally", Set.of()), "end")),
			entry("sub", Block.of("sub", Set.of(), Map.of(), "end").as(EShallowEntityType.METHOD)),
			entry("function", Block.of("function", Set.of(), Map.of(), "end").as(EShallowEntityType.METHOD)),
			entry("property", Block.of("property", Set.of(), Map.of(), "end").as(EShallowEntityType.METHOD)),
			entry("class", Block.of("class", Set.of(), Map.of(), "end").as(EShallowEntityType.TYPE)),
			entry("structure", Block.of("structure", Set.of(), Map.of(), "end").as(EShallowEntityType.TYPE)),
			entry("interface", Block.of("interface", Set.of(), Map.of(), "end").as(EShallowEntityType.TYPE)),
			entry("enum", Block.of("enum", Set.of(), Map.of(), "end").as(EShallowEntityType.TYPE)),
			entry("module", Block.of("module", Set.of(), Map.of(), "end").as(EShallowEntityType.MODULE)),
			entry("namespace", Block.of("namespace", Set.of(), Map.of(), "end").as(EShallowEntityType.MODULE)));

	/** The modifiers of declarations. */
	private static final Set<String> MODIFIERS = Set.of("public", "private", "protected", "friend", "shared",
			"static", "overrides", "overridable", "mustoverride", "notoverridable", "overloads", "shadows", "partial",
			"readonly", "writeonly", "default", "mustinherit", "notinheritable", "async", "iterator");

	/** Constructor. */
	public VbShallowParser(List<IToken> tokens) {
		// The keyword tables are immutable and shared by every parser instance; their keys are
		// lower case, and a While block may close with either WEND or END.
		super(tokens, ELanguage.VB, BLOCKS, MODIFIERS, true);
	}

	/** An If with a statement after THEN on its line is a one-line If. */
	@Override
	protected boolean hasLineBody(Block block, int keyword) {
		// Only an If qualifies. The token at the position, after THEN, must exist, must not be a
		// statement end, and must sit on the line of the token before it. "If x Then y = 1" is
		// then a one-line If that ends with its line; with a line break after THEN it is a block
		// If that runs to END. The bounds check keeps tokens.get in range.
		return block.subtype().equals("if") && position < tokens.size() && !isStatementEnd(position)
				&& tokens.get(position).getLineNumber() == tokens.get(position - 1).getLineNumber();
	}
}
