/*
 * Reports calls to the first method of a configured pair when the partner method is never called
 * among the statements of the same type. The option text is validated and parsed into a map from
 * first to second name. Every identifier followed by an opening parenthesis counts as a call, and
 * each unpaired first-method call gets its own finding at its token. Matching is by name only and
 * ignores order, so a partner call placed before the first call still satisfies the pair.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.conqat.lib.commons.string.StringUtils;

/**
 * Check that checks if in Java source code methods are called in pairs within the same class, e.g. a create-function
 * and a matching delete-function.
 *
 * Warns developers if there are places where calls to create-function are made without calling a delete-function
 */
@Check(id = "cqse-method-pairs-are-called", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class MethodPairsAreCalledCheck extends CheckImplementationBase {

	/**
	 * Option that describes, which method pairs are required to exist. Naming: [Create-function]:[Delete-function].
	 * For example: addedElement:deletedElement Multiple creator/deleter-functions are separated with comma. For example:
	 * addedElement1:deletedElement2, addedElement2:deletedElement2
	 */
	@CheckOption(name = CHECK_OPTION_NAME, description = CHECK_OPTION_DESCRIPTION)
	private String userDefinedMethodPairs = "getAddedOrChangedKeys : getDeletedKeys, getAddedOrChangedKeysAsStrings : getDeletedKeysAsStrings";

	private static final String CHECK_OPTION_NAME = "List of method pairs that must be called in the same class";

	private static final String CHECK_OPTION_DESCRIPTION =
			"List of methods that must be called within class and should be paired with delete methods. "
					+ "For each of the given method pairs, if the given first method is called in a class, the given method "
					+ "must be also called in the same class. The first and the second method must be separated with the colon. "
					+ "Each method pair must be separated with the comma. An example pattern of defining the method pairs:"
					+ " first_method_name : second_method_name, third_method_name : fourth_method_name, … ";

	/**
	 * Matches the whole option: one or more name:name pairs separated by commas, with optional
	 * whitespace around both separators, e.g. "open : close, lock:unlock" passes, while a trailing
	 * comma as in "open:close," fails and disables the check.
	 */
	private static final Predicate<String> VALIDATION_PATTERN = Pattern.compile
			("(\\w+\\s*:\\s*\\w+){1}(\\s*,\\s*\\w+\\s*:\\s*\\w+)*").asMatchPredicate();

	/**
	 * Matches a single pair inside the option text and is applied repeatedly by extractMethodPairs
	 * once the whole string has passed validation.
	 */
	private static final Pattern PAIR_PATTERN = Pattern.compile("(\\w+\\s*:\\s*\\w+)");

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.TYPE);

		for (ShallowEntity type : types) {
			processEntity(type);
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		// Validation runs again for every type; an empty or malformed option makes every type
		// return here, so no finding is raised at all.
		if (userDefinedMethodPairs.isEmpty() || !VALIDATION_PATTERN.test(userDefinedMethodPairs)) {
			return;
		}

		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(entity.getChildren(),
				EShallowEntityType.STATEMENT);

		if (statements.isEmpty()) {
			return;
		}

		HashMap<String, String> methodPairs = extractMethodPairs();
		if (methodPairs.isEmpty()) {
			return;
		}

		List<IToken> allTokens = statements.stream().map(ShallowEntity::ownStartTokens).flatMap(Collection::stream)
				.collect(Collectors.toList());
		// Each index marks the identifier of an IDENTIFIER LPAREN pair, so for "list.add(x)" the
		// token "add" is kept; the indices are then mapped back to those tokens.
		List<IToken> methodCallTokens = TokenStreamUtils.firstTokenOfTypeSequences(allTokens, 0,
				new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.LPAREN }).stream()
				.map(index -> allTokens.get(index)).collect(Collectors.toList());

		Set<String> secondMethodsOfPairs = methodCallTokens.stream().map(IToken::getText)
				.filter(tokenText -> methodPairs.containsValue(tokenText)).collect(Collectors.toSet());

		Predicate<IToken> containsFirstMethodNameToken = token -> methodPairs.containsKey(token.getText());

		// Runs only on tokens that passed the key filter before it, so methodPairs.get finds a
		// partner name for every token tested here.
		Predicate<IToken> notContainsSecondMethodNameToken = token -> !secondMethodsOfPairs
				.contains(methodPairs.get(token.getText()));

		// Example: with the pair "open : close", a type calling open() twice and never close()
		// keeps both open tokens and gets two findings.
		List<IToken> methodTokensWithoutPair = methodCallTokens.stream()
				.filter(containsFirstMethodNameToken)
				.filter(notContainsSecondMethodNameToken)
				.collect(Collectors.toList());

		for (IToken methodTokenWithoutPair : methodTokensWithoutPair) {
			buildFinding(getFindingMessage(methodPairs, methodTokenWithoutPair),
					buildLocation().forToken(methodTokenWithoutPair)).createAndStore();
		}
	}

	/** Extract method pairs from the user defined option "userDefinedMethodPairs". */
	private HashMap<String, String> extractMethodPairs() {
		HashMap<String, String> result = new HashMap<>();
		Matcher matcher = PAIR_PATTERN.matcher(userDefinedMethodPairs);
		while (matcher.find()) {
			// Whitespace is stripped before splitting, so "open : close" becomes the key open with
			// the value close; a repeated first name keeps only the last partner given.
			String[] splittedMethodPair = StringUtils.removeWhitespace(matcher.group())
					.split(":");
			if (splittedMethodPair.length == 2) {
				result.put(splittedMethodPair[0], splittedMethodPair[1]);
			}
		}

		return result;
	}

	/**
	 * Names are wrapped in backticks so they show as code; the partner is looked up again in the
	 * map by the called name.
	 */
	private String getFindingMessage(HashMap<String, String> methodPairs, IToken singlePair) {
		return "`" + singlePair.getText() + "` has been called, but `" + methodPairs.get(singlePair.getText()) + "`"
				+ " has not been called";
	}
}
