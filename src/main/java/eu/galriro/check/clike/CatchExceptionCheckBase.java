package eu.galriro.check.clike;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Base class for checks on the exceptions caught by catch clauses (Java, C#). For each exception class named in a
 * catch clause (each alternative of a multi-catch), or null for a catch clause without exception class, the subclass
 * decides whether there is a finding; it is reported on the first line of the catch clause.
 */
public abstract class CatchExceptionCheckBase extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		// Only statements whose subtype is "catch" are examined; the other statements of the tree
		// are ignored.
		List<ShallowEntity> catchClauses = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
				context.getAbstractSyntaxTree(getCodeViewOption()), EnumSet.of(EShallowEntityType.STATEMENT),
				Set.of("catch"));
		for (ShallowEntity catchClause : catchClauses) {
			for (String className : getCaughtClassNames(catchClause)) {
				if (createFindingForException(className, catchClause)) {
					// A multi-catch gives one decision per alternative, so several findings can
					// land on the same first line of one clause.
					buildFinding(getFindingMessage(className), buildLocation().forEntityFirstLine(catchClause))
							.createAndStore();
				}
			}
		}
	}

	/**
	 * Returns the names (as written) of the exception classes caught by the catch clause; a list with null if it names
	 * none.
	 */
	private static List<@Nullable String> getCaughtClassNames(ShallowEntity catchClause) {
		// The tokens inside the parentheses of the clause head. For "catch (final IOException |
		// RuntimeException e)" these are "final IOException | RuntimeException e".
		List<IToken> arguments = TokenStreamUtils.tokensBetween(catchClause.ownStartTokens(), ETokenType.LPAREN,
				ETokenType.RPAREN);
		List<@Nullable String> classNames = new ArrayList<>();
		int index = 0;
		while (index < arguments.size()) {
			// Modifiers may precede each alternative, so "@A final Foo e" yields "Foo".
			while (index < arguments.size() && (arguments.get(index).getType() == ETokenType.FINAL
					|| arguments.get(index).getType() == ETokenType.AT_OPERATOR)) {
				index = skipModifier(arguments, index);
			}
			int end = findLastTokenIndexOfClassName(arguments, index);
			// No class name starts here: scanning stops, and any names already collected are kept.
			if (end == -1) {
				break;
			}
			// The name is taken as written, so a qualified "java.io.IOException" stays qualified.
			classNames.add(TokenStreamTextUtils.concatTokenTexts(arguments.subList(index, end + 1)));
			// Only an OR token after the name leads to a further alternative; anything else, such
			// as the variable name, ends the scan.
			if (end + 1 >= arguments.size() || arguments.get(end + 1).getType() != ETokenType.OR) {
				break;
			}
			// Skips the OR token to the start of the next alternative.
			index = end + 2;
		}
		// A single null entry makes sure a clause without a named class still gets exactly one
		// decision.
		if (classNames.isEmpty()) {
			classNames.add(null);
		}
		return classNames;
	}

	/** Returns the index after the "final" or the annotation at the index. */
	private static int skipModifier(List<IToken> tokens, int index) {
		if (tokens.get(index).getType() == ETokenType.FINAL) {
			return index + 1;
		}
		// The index points at the '@', so the possibly qualified annotation name starts after it.
		// An argument list in parentheses directly after the name is skipped as well.
		int end = findLastTokenIndexOfClassName(tokens, index + 1) + 1;
		if (end < tokens.size() && tokens.get(end).getType() == ETokenType.LPAREN) {
			end = TokenStreamUtils.findMatchingClosingToken(tokens, end + 1, ETokenType.LPAREN, ETokenType.RPAREN) + 1;
		}
		// If no name follows the '@', end is 0; the minimum of index + 1 still makes the caller's
		// loop advance.
		return Math.max(end, index + 1);
	}

	/**
	 * Returns the index of the last token of the (possibly qualified) class name that starts at the start index, i.e.
	 * of the last identifier of a sequence of identifiers separated by dots; -1 if no identifier is at the start index.
	 */
	public static int findLastTokenIndexOfClassName(List<IToken> tokens, int startIndex) {
		if (startIndex < 0 || startIndex >= tokens.size()
				|| tokens.get(startIndex).getType() != ETokenType.IDENTIFIER) {
			return -1;
		}
		int index = startIndex;
		// Advances over "." identifier pairs, e.g. tokens "a . b . c" from index 0 give 4. A
		// trailing dot without an identifier stops at the last identifier.
		while (index + 2 < tokens.size() && tokens.get(index + 1).getType() == ETokenType.DOT
				&& tokens.get(index + 2).getType() == ETokenType.IDENTIFIER) {
			index += 2;
		}
		return index;
	}

	/** Returns whether catching the exception class (null for a catch clause without class) is a finding. */
	protected abstract boolean createFindingForException(@Nullable String className, ShallowEntity entity);

	/** Returns the message of the finding for the exception class (null for a catch clause without class). */
	protected abstract String getFindingMessage(@Nullable String className);
}
