package eu.galriro.check.framework.scanner;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Statement oracle for the natural-language text of work items: a statement (sentence) ends at a paragraph break
 * or at a sentence mark that ends the text or is followed by a separate token (so "1.5" or "e.g" do not end one).
 */
public class WorkItemStatementOracle implements IStatementOracle {

	/** Marks that end a sentence. */
	private static final Set<ETokenType> SENTENCE_MARKS = EnumSet.of(ETokenType.DOT, ETokenType.QUESTION,
			ETokenType.EXCLAMATION);

	@Override
	public boolean isEndOfStatement(List<IToken> tokens, int index) {
		ETokenType type = tokens.get(index).getType();
		// A single EOL never ends a sentence, so sentences may span lines; only a paragraph break
		// or a separated sentence mark ends one.
		return type == ETokenType.MULTIPLE_EOL || (SENTENCE_MARKS.contains(type)
				&& CobolStatementOracle.isFollowedBySeparateToken(tokens, index));
	}
}
