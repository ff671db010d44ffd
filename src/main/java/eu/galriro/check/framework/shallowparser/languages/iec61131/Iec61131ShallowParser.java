package eu.galriro.check.framework.shallowparser.languages.iec61131;

import static java.util.Map.entry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.KeywordTerminatedShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for IEC 61131-3 Structured Text (see {@link KeywordTerminatedShallowParserBase}); statements end with
 * ";", the headers of program organization units and variable sections with their line. It creates MODULE entities
 * for programs, METHOD entities for functions, function blocks and methods, TYPE entities for type and structure
 * declarations, STATEMENT entities "if" (with its ELSIF and ELSE branches), "case" (with its ELSE branch), "for",
 * "while", "repeat" (with its UNTIL) and "simple statement", and ATTRIBUTE entities ("variable") for the declarations
 * of variable sections (VAR … END_VAR, whose "var" entities are META).
 */
public class Iec61131ShallowParser extends KeywordTerminatedShallowParserBase {

	/** The keywords of variable sections. */
	private static final Set<String> VARIABLE_SECTIONS = Set.of("var", "var_input", "var_output", "var_in_out",
			"var_global", "var_external", "var_temp", "var_stat", "var_inst");

	/** The blocks by their keywords. */
	private static final Map<String, Block> BLOCKS = blocks();

	/** Constructor. */
	public Iec61131ShallowParser(List<IToken> tokens) {
		// IEC units take no prefixes before their keyword.
		super(tokens, ELanguage.IEC61131, BLOCKS, Set.of(), false);
	}

	/** Creates the blocks by their keywords. */
	private static Map<String, Block> blocks() {
		// The map is copied into a HashMap because the one from Map.ofEntries cannot be changed,
		// and the variable sections are added below.
		Map<String, Block> blocks = new HashMap<>(Map.ofEntries(
				entry("if", Block.of("if", Set.of("then"), Map.of("elsif", Set.of("then"), "else", Set.of("else")),
						"end_if")),
				entry("case", Block.of("case", Set.of("of"), Map.of("else", Set.of("else")), "end_case")),
				entry("for", Block.of("for", Set.of("do"), Map.of(), "end_for")),
				entry("while", Block.of("while", Set.of("do"), Map.of(), "end_while")),
				entry("repeat", Block.of("repeat", Set.of("repeat"), Map.of("until", Set.of()), "end_repeat")),
				entry("program", Block.of("program", Set.of(LINE_END), Map.of(), "end_program")
						.as(EShallowEntityType.MODULE)),
				entry("function", Block.of("function", Set.of(LINE_END), Map.of(), "end_function")
						.as(EShallowEntityType.METHOD)),
				entry("function_block", Block.of("function_block", Set.of(LINE_END), Map.of(), "end_function_block")
						.as(EShallowEntityType.METHOD)),
				entry("method", Block.of("method", Set.of(LINE_END), Map.of(), "end_method")
						.as(EShallowEntityType.METHOD)),
				entry("type", Block.of("type", Set.of(LINE_END), Map.of(), "end_type").as(EShallowEntityType.TYPE)),
				entry("struct", Block.of("struct", Set.of(LINE_END), Map.of(), "end_struct")
						.as(EShallowEntityType.TYPE))));
		// All sections share the terminator "end_var", so each section keyword gets its own block.
		for (String section : VARIABLE_SECTIONS) {
			blocks.put(section, Block.of(section, Set.of(LINE_END), Map.of(), "end_var").as(EShallowEntityType.META));
		}
		return blocks;
	}

	/** The declarations of a variable section are attributes. */
	@Override
	protected ShallowEntity simpleStatement(int start) {
		// enclosing is null at top level. In a section, "x : INT;" becomes the attribute "x",
		// named by its first token.
		if (enclosing != null && VARIABLE_SECTIONS.contains(enclosing.subtype())) {
			return entity(EShallowEntityType.ATTRIBUTE, "variable", textAt(start), start, List.of(), true);
		}
		return super.simpleStatement(start);
	}
}
