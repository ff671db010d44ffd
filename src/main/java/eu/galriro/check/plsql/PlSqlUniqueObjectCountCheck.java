/*
 * Flags PL/SQL SELECT INTO statements that write into more distinct target objects than
 * objectThreshold allows. Each SQL select statement in the filtered tree is cut down to the tokens
 * between its first INTO and the next FROM. These tokens are split at top-level commas, and the
 * first token of each target is taken as its object, so different columns of one record count
 * once.
 */
package eu.galriro.check.plsql;

import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.FROM;
import static eu.galriro.check.framework.scanner.ETokenType.INTO;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.firstTokenMatching;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.splitWithNesting;
import static eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils.selectEntities;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.function.Predicate;

@Check(id = "cqse-plain-sql-column-count", languages = ELanguage.PLSQL,
	parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class PlSqlUniqueObjectCountCheck extends CheckImplementationBase {

	private static final String CHECK_NAME = "SQL SELECT INTO unique object count";

	// A finding is raised only when the distinct count is strictly greater than this limit, so
	// with the default of 5 it takes six objects.
	@CheckOption(name = CHECK_NAME + " - Object Threshold", description = "Maximum number of unique objects into which columns of a SQL SELECT INTO statement are selected")
	private int objectThreshold = 5;

	@Override
	public void execute() throws CheckException {
		for (ShallowEntity entity : selectEntities(context.getAbstractSyntaxTree(ECodeViewOption.FILTERED),
				e -> e.getType() == EShallowEntityType.STATEMENT && "SQL".equals(e.getSubtype()) && "select".equals(e.getName()))) {
			processEntity(entity);
		}

	}

	private void processEntity(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();

		// Statements with no INTO, or with no FROM after it, are plain selects and are skipped.
		int intoIndex = firstTokenMatching(tokens, INTO);
		if (intoIndex == -1) {
			return;
		}

		int fromIndex = firstTokenMatching(tokens, intoIndex, FROM);
		if (fromIndex == -1) {
			return;
		}

		// Commas inside parentheses stay in their target, because nesting is tracked through
		// LPAREN and RPAREN.
		List<List<IToken>> targets = splitWithNesting(tokens.subList(intoIndex + 1, fromIndex),
				COMMA, LPAREN, RPAREN);

		// Empty pieces are dropped because they have no first token. For example, `INTO r.a, r.b,
		// v_x` gives the first texts r, r and v_x, so the count is 2. Texts are compared exactly.
		var uniqueObjectCount = targets.stream()
				.filter(Predicate.not(List::isEmpty))
				.map(t -> t.getFirst())
				.map(IToken::getText)
				.distinct()
				.count();

		if (uniqueObjectCount > objectThreshold) {
			buildFinding("`SQL SELECT INTO` with " + uniqueObjectCount + " unique objects", buildLocation().forEntity(entity)).createAndStore();
		}
	}

}
