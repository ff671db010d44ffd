package eu.galriro.check.framework.shallowparser.languages.ada;

import static java.util.Map.entry;

import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.KeywordTerminatedShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;

/**
 * Shallow parser for Ada (see {@link KeywordTerminatedShallowParserBase}); statements end with ";" (and a header with
 * THEN). It creates METHOD entities for subprograms, entries and tasks, MODULE entities for packages, and STATEMENT
 * entities "if" (with its ELSIF and ELSE branches), "case" (with its WHEN branches), "loop", "while", "for", "block"
 * (DECLARE or BEGIN, with exception handlers), "select", "accept", "type" (with the components of a record type) and
 * "simple statement". A declaration without body (e.g. "procedure P;", or "procedure P is null;" and the like) has no
 * children.
 */
public class AdaShallowParser extends KeywordTerminatedShallowParserBase {

	/** The branches of bodies with declarations and exception handlers. */
	private static final Map<String, Set<String>> BODY_BRANCHES = Map.of("begin", Set.of("begin"), "exception",
			Set.of("exception"), "when", Set.of("=>"), "private", Set.of("private"));

	/** The words after IS that make a subprogram or package declaration one without body. */
	private static final Set<String> NO_BODY_AFTER_IS = Set.of("null", "abstract", "separate", "new", "<>", "(");

	/** The blocks by their keywords. */
	private static final Map<String, Block> BLOCKS = Map.ofEntries(
			entry("if", Block.of("if", Set.of("then"), Map.of("elsif", Set.of("then"), "else", Set.of("else")), "end")),
			entry("case", Block.of("case", Set.of("is"), Map.of("when", Set.of("=>")), "end")),
			entry("loop", Block.of("loop", Set.of("loop"), Map.of(), "end")),
			entry("while", Block.of("while", Set.of("loop"), Map.of(), "end")),
			entry("for", Block.of("for", Set.of("loop"), Map.of(), "end")),
			entry("declare", Block.of("block", Set.of("declare"), BODY_BRANCHES, "end")),
			entry("begin", Block.of("block", Set.of("begin"), BODY_BRANCHES, "end")),
			entry("select", Block.of("select", Set.of("select"), Map.of("or", Set.of("or"), "else", Set.of("else"),
					"then", Set.of("abort")), "end")),
			entry("accept", Block.of("accept", Set.of("do"), Map.of(), "end")),
			entry("type", Block.of("type", Set.of("record"), Map.of(), "end")),
			entry("procedure", Block.of("procedure", Set.of("is"), BODY_BRANCHES, "end").as(EShallowEntityType.METHOD)),
			entry("function", Block.of("function", Set.of("is"), BODY_BRANCHES, "end").as(EShallowEntityType.METHOD)),
			entry("entry", Block.of("entry", Set.of("is"), BODY_BRANCHES, "end").as(EShallowEntityType.METHOD)),
			entry("task", Block.of("task", Set.of("is"), BODY_BRANCHES, "end").as(EShallowEntityType.METHOD)),
			entry("protected", Block.of("protected", Set.of("is"), BODY_BRANCHES, "end").as(EShallowEntityType.TYPE)),
			entry("package", Block.of("package", Set.of("is"), BODY_BRANCHES, "end").as(EShallowEntityType.MODULE)));

	/** Constructor. */
	public AdaShallowParser(List<IToken> tokens) {
		// Subprograms, entries, tasks, protected types and packages share BODY_BRANCHES. As a
		// result, their statements after BEGIN, their EXCEPTION part with each WHEN handler up to
		// "=>", and a package's PRIVATE part all become branches. DECLARE and BEGIN both give the
		// subtype "block".
		super(tokens, ELanguage.ADA, BLOCKS, Set.of("overriding", "not", "separate"), false);
	}

	/** An IS followed by NULL, ABSTRACT, SEPARATE, NEW, "&lt;&gt;" or an expression in parentheses opens no body. */
	@Override
	protected boolean opensBody(int headerEnd) {
		// Only a header ending in IS can lack a body; THEN, LOOP, DO and RECORD always open one.
		// E.g. "procedure P is null;", "procedure P is abstract;", "function F return T is (X +
		// 1);" and "package Q is new G (T);" end at their semicolon.
		return !word(headerEnd).equals("is") || !NO_BODY_AFTER_IS.contains(word(headerEnd + 1));
	}
}
