package eu.galriro.check.framework.shallowparser.languages.fortran;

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
 * Shallow parser for free-form Fortran (see {@link KeywordTerminatedShallowParserBase}); statements end at line ends
 * and ";". It creates MODULE entities for programs and modules, METHOD entities for subroutines and functions (after
 * their prefixes, e.g. "recursive" or a result type), and STATEMENT entities "if" (IF … THEN with its ELSE IF and ELSE
 * branches; a one-line IF without THEN has no children), "do", "select" (with its CASE branches), "interface" and
 * "simple statement". END may be followed by the kind and name, or be written together with the kind ("ENDIF").
 */
public class FortranShallowParser extends KeywordTerminatedShallowParserBase {

	/** The blocks by their keywords. */
	private static final Map<String, Block> BLOCKS = Map.ofEntries(
			entry("if", Block.of("if", Set.of("then"), Map.of("else", Set.of("then"), "elseif", Set.of("then")), "end",
					"endif")),
			entry("do", Block.of("do", Set.of(), Map.of(), "end", "enddo")),
			entry("select", Block.of("select", Set.of(), Map.of("case", Set.of()), "end", "endselect")),
			entry("interface", Block.of("interface", Set.of(), Map.of(), "end", "endinterface")),
			entry("program", Block.of("program", Set.of(), Map.of("contains", Set.of()), "end", "endprogram")
					.as(EShallowEntityType.MODULE)),
			entry("module", Block.of("module", Set.of(), Map.of("contains", Set.of()), "end", "endmodule")
					.as(EShallowEntityType.MODULE)),
			entry("subroutine", Block.of("subroutine", Set.of(), Map.of("contains", Set.of()), "end",
					"endsubroutine").as(EShallowEntityType.METHOD)),
			entry("function", Block.of("function", Set.of(), Map.of("contains", Set.of()), "end", "endfunction")
					.as(EShallowEntityType.METHOD)));

	/** The prefixes of subprograms. */
	private static final Set<String> PREFIXES = Set.of("recursive", "pure", "elemental", "impure", "integer", "real",
			"logical", "character", "complex", "double", "precision");

	/** Constructor. */
	public FortranShallowParser(List<IToken> tokens) {
		// PREFIXES lets a subprogram header start with attributes or a result type, so "recursive
		// integer function f" still yields a METHOD; "double" and "precision" are listed apart
		// because they arrive as two tokens.
		super(tokens, ELanguage.FORTRAN, BLOCKS, PREFIXES, false);
	}

	/** Besides the line end, a ";" separates statements on one line. */
	@Override
	protected boolean isStatementEnd(int index) {
		// This adds to every end the base class already recognizes, so "a = 1; b = 2" on one line
		// yields two statements.
		return super.isStatementEnd(index) || isAt(index, ETokenType.SEMICOLON);
	}
}
