/*
 * Reports C and C++ function parameters declared with array brackets, and `sizeof` applied to
 * those parameters. Each method entity of the filtered, preprocessed syntax tree is handled on its
 * own. Identifiers followed directly by `[` inside the method's first top-level parameter list are
 * collected. They are reported unless the method is named `main`. Their texts are then matched
 * against `sizeof ( identifier` sequences in the method's statement entities. `main` is exempt
 * only from the first finding: its array parameters are still checked for `sizeof` use.
 */
package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;

/**
 * Check that unexpected usages of arrays in argument lists trigger findings.
 *
 */
@Check(id = "cqse-array-argument", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI,
		ELanguage.C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ArrayArgumentCheck extends CheckImplementationBase {

	/** Name of the main method which is allowed to use arrays in argument lists. */
	private static final String MAIN_METHOD_NAME = "main";

	@Override
	public void execute() throws CheckException {
		// Uses the same code view that the override below declares, so the tree matches the view
		// the framework prepares for this check.
		List<ShallowEntity> methods = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {
			processEntity(method);
		}
	}

	/** Returns the code view that is needed for this check. */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/** Process the provided method. */
	private void processEntity(ShallowEntity entity) throws CheckException {
		// Collected before the `main` test so that `main`'s array parameters still reach the
		// `sizeof` scan below.
		List<IToken> tokens = findArrayIdentifiersInArguments(entity);
		// Only the name is compared, so every method called `main` is exempt, whatever its
		// signature.
		if (!MAIN_METHOD_NAME.equals(entity.getName())) {
			createFindingsForArguments(tokens);
		}

		createFindingsForSubStatements(entity, tokens);
	}

	/** Finds the identifiers declared in the provided method. */
	private static List<IToken> findArrayIdentifiersInArguments(ShallowEntity entity) {
		// Only the method's header tokens are searched here; the body is handled separately in the
		// `sizeof` scan.
		List<IToken> tokens = entity.ownStartTokens();

		// `<` and `>` are passed as extra nesting pairs, so a parenthesis between them is not
		// taken as the start of the parameter list; -1 means the header has no such parenthesis.
		int openingParenIndex = TokenStreamUtils.findFirstTopLevel(tokens, ETokenType.LPAREN, Arrays.asList(ETokenType.LT),
				Arrays.asList(ETokenType.GT));
		if (openingParenIndex == -1) {
			return CollectionUtils.emptyList();
		}

		// The search starts just after the opening parenthesis and yields -1 if it is never
		// balanced.
		int closingParenIndex = TokenStreamUtils.findMatchingClosingToken(tokens, openingParenIndex + 1,
				ETokenType.LPAREN, ETokenType.RPAREN);

		if (closingParenIndex == -1) {
			return CollectionUtils.emptyList();
		}

		// The sublist ends before the closing parenthesis and starts at index 0, so returned
		// offsets index `tokens` directly; for `int f(int a[], char *b)` only the offset of `a` is
		// returned.
		List<Integer> offsets = TokenStreamUtils.firstTokenOfTypeSequences(
				tokens.subList(0, closingParenIndex), openingParenIndex,
				new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.LBRACK });

		List<IToken> identifiers = new ArrayList<>();
		for (Integer i : offsets) {
			identifiers.add(tokens.get(i));
		}

		return identifiers;
	}

	/** Creates findings for the used arrays in the argument list. */
	private void createFindingsForArguments(List<IToken> tokens) throws CheckException {
		for (IToken token : tokens) {
			buildFinding("Array in argument list", buildLocation().forToken(token)).createAndStore();
		}
	}

	/** Creates findings for the used arrays in the provided entity. */
	private void createFindingsForSubStatements(ShallowEntity entity, List<IToken> tokens) throws CheckException {
		// Without array parameters there is nothing to match, so the statement traversal is
		// skipped.
		if (!tokens.isEmpty()) {
			List<ShallowEntity> subEntities = ShallowEntityTraversalUtils.listEntitiesOfTypes(entity.getChildren(),
					Set.of(EShallowEntityType.STATEMENT));

			// Statement tokens are distinct objects from the header tokens, so matching is done on
			// identifier text.
			List<String> tokenTexts = toText(tokens);
			for (ShallowEntity subEntity : subEntities) {
				createFindingsForUseOfSizeof(subEntity, tokenTexts);
			}
		}
	}

	/** Converts the given tokens to their texts. */
	private static List<String> toText(List<IToken> tokens) {
		List<String> tokenTexts = new ArrayList<>();
		for (IToken token : tokens) {
			tokenTexts.add(token.getText());
		}
		return tokenTexts;
	}

	/** Create findings for invocations of sizeof with an array as input. */
	private void createFindingsForUseOfSizeof(ShallowEntity entity, List<String> tokenTexts) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// Offset `i` is the `sizeof` token, so `i + 2` is the identifier: in `sizeof(a)` these are
		// `sizeof`, `(`, `a`.
		List<Integer> offsets = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				new ETokenType[] { ETokenType.SIZEOF, ETokenType.LPAREN, ETokenType.IDENTIFIER });
		for (Integer i : offsets) {
			IToken potentialMatch = tokens.get(i + 2);
			if (tokenTexts.contains(potentialMatch.getText())) {
				buildFinding("Use of `sizeof` on array from argument list", buildLocation().forToken(potentialMatch))
						.createAndStore();
			}
		}
	}
}
