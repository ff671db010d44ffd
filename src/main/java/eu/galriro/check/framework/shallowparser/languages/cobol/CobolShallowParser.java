package eu.galriro.check.framework.shallowparser.languages.cobol;

import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.KeywordTerminatedShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for COBOL (see {@link KeywordTerminatedShallowParserBase}): sentences end with a separator period.
 * Division and section headers ("division", "section") and sentences of one word (paragraph names and the entry names
 * of the identification division, such as "PROGRAM-ID.") are META entities, sentences that start with a level number
 * are ATTRIBUTE entities ("data item"), all others STATEMENT entities ("sentence", named by their first word).
 */
public class CobolShallowParser extends KeywordTerminatedShallowParserBase {

	/** Constructor. */
	public CobolShallowParser(List<IToken> tokens) {
		super(tokens, ELanguage.COBOL, Map.of(), Set.of(), false);
	}

	@Override
	protected ShallowEntity simpleStatement(int start) {
		// The word count leaves out a closing period: "PROCEDURE DIVISION USING X." has 4 words,
		// "MAIN-PARA." has 1 and so becomes a label.
		int words = position - start - (isStatementEnd(position - 1) ? 1 : 0);
		// Only the second word marks a header, so "WORKING-STORAGE SECTION." is a section while a
		// longer sentence with "section" later is not.
		String last = word(start + Math.min(words, 2) - 1);
		if (words == 1 || last.equals("division") || last.equals("section")) {
			String subtype = words == 1 ? "label" : last;
			return entity(EShallowEntityType.META, subtype, textAt(start), start, List.of(), true);
		}
		// A leading level number makes a data item named by the next token: "01 WS-NAME PIC
		// X(10)." gives "WS-NAME".
		if (isAt(start, ETokenType.INTEGER_LITERAL)) {
			return entity(EShallowEntityType.ATTRIBUTE, "data item", textAt(start + 1), start, List.of(), true);
		}
		return entity(EShallowEntityType.STATEMENT, "sentence", textAt(start), start, List.of(), true);
	}
}
