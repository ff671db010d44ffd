package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.preprocessor.c.IfDirectivePreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.collections.Pair;

/**
 * Checks that the conditions of if/elif preprocessor directives within one if block follow the configured order.
 */
@Check(id = "cqse-if-directive-condition-order", languages = {ELanguage.C, ELanguage.CPP, ELanguage.CPP_MS_CLI,
		ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP}, parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class IfDirectiveConditionOrderCheck extends CheckImplementationBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Regex Pattern that matches the '#' character and the following directive name at the start of a preprocessor
	 * directive text.
	 */
	private static final Pattern DIRECTIVE_PATTERN = Pattern.compile("^#\\s*\\w+");

	/** {@link CheckOption} for a list of valid if branch orders. */
	@CheckOption(name = "Order of conditions", description = "The order of conditions to be enforced in conditional"
			+ " blocks. For example: `FOO < BAR < BUZZ, FOO < X`. Note that `X < Y < Z` and `X < Y, X < Z` have "
			+ "different semantics.")
	private List<String> conditionOrder = new ArrayList<>();
	/**
	 * Map of the valid if block condition ordering constraints. The keys are preprocessor identifiers that should always
	 * appear before any identifiers in their value set.
	 */
	private final Map<String, Set<String>> conditionOrderConstraints = new HashMap<>();

	@Override
	public void execute() throws CheckException {
		// With no configured order there are no constraints, so no block can violate one.
		if (conditionOrder.isEmpty()) {
			// consider all orders as valid, no finding can be created if all orders are allowed
			return;
		}

		// collect all preprocessor directives
		List<IToken> tokens = TokenStreamUtils.findAllTokens(context.getTokens(ECodeViewOption.FILTERED),
				ETokenType.PREPROCESSOR_DIRECTIVE);
		if (tokens.isEmpty()) {
			return;
		}

		// A stack of open if blocks; each entry holds the if directive followed by its elif
		// directives, so nested blocks are kept apart.
		Deque<List<IToken>> filteredTokens = new ArrayDeque<>();
		for (IToken token : tokens) {
			if (IfDirectivePreprocessor.isIfDirective(token)) {
				filteredTokens.push(new ArrayList<>(List.of(token)));
			} else if (IfDirectivePreprocessor.isElifDirective(token)) {
				// An elif or endif without an open if is logged and skipped instead of failing the
				// whole file.
				if (filteredTokens.peek() == null) {
					LOGGER.warn("Found invalid elif preprocessor directive: {}:{}",
							context.getUniformPath(), token.getLineNumber());
					continue;
				}
				filteredTokens.peek().add(token);
			} else if (IfDirectivePreprocessor.isEndIfDirective(token)) {
				if (filteredTokens.peek() == null) {
					LOGGER.warn("Found invalid endif preproccessor directive: {}:{}",
							context.getUniformPath(), token.getLineNumber());
					continue;
				}
				// An endif closes the innermost block, which is checked at once and its directives
				// discarded.
				checkIfBlock(filteredTokens.pop());
			}
		}

		// Only the innermost unclosed block is checked here; any outer unclosed blocks left on the
		// stack are not.
		if (filteredTokens.peek() != null) {
			// the end if directive was likely missing, so we still need to check it.
			checkIfBlock(filteredTokens.pop());
		}
	}

	@Override
	public void initialize() throws CheckException {
		for (String condition: conditionOrder) {
			// For example, "A < B < C" yields A before B and C, and B before C; a part still
			// containing a space is treated as malformed and the whole entry is ignored.
			List<String> parsedCondition = Arrays.stream(condition.split("<")).map(String::trim).toList();
			if (parsedCondition.stream().anyMatch(s -> s.contains(" "))) {
				// there are malformed identifiers
				LOGGER.error("Ignoring invalid order condition for if directive condition order check: {}", condition);
				continue;
			}
			for (int i = 0; i < parsedCondition.size(); i++) {
				String baseCondition = parsedCondition.get(i);
				// Sets are merged across entries, so "X < Y, X < Z" gives X the set {Y, Z}.
				conditionOrderConstraints.putIfAbsent(baseCondition, new HashSet<>());
				Set<String> constraintSet = conditionOrderConstraints.get(baseCondition);
				for (int j = i + 1; j < parsedCondition.size(); j++) {
					constraintSet.add(parsedCondition.get(j));
				}
				conditionOrderConstraints.put(baseCondition, constraintSet);
			}
		}
		// Runs after all entries are parsed so that contradictions between separate entries are
		// also found.
		checkForInvalidConstraints();
	}

	/**
	 * Checks a given if block for any direct (i.e. not nested in another if block) conditions that violate the condition
	 * ordering constraints.
	 *
	 * @param tokens
	 * 		The preprocessor directive tokens of the if block to check. The first token should be the original if
	 *		directive and all remaining tokens should be the enclosed elif branches.
	 */
	private void checkIfBlock(List<IToken> tokens) {
		List<Pair<IToken, String>> conditions = processTokenConditions(tokens);
		Set<String> previousConditions = new HashSet<>();
		for (Pair<IToken, String> conditionPair : conditions) {
			IToken conditionToken = conditionPair.getFirst();
			String conditionIdentifier = conditionPair.getSecond();
			// find the set of identifiers that should appear after this condition
			Set<String> conditionConstraints = conditionOrderConstraints.getOrDefault(conditionIdentifier, Set.of());
			conditionConstraints.forEach(
					constraint -> {
						// A finding means an identifier that must come later was already seen
						// earlier in the same block; the finding is placed on the current
						// directive.
						if (previousConditions.contains(constraint)) {
							// we found an identifier that should not appear after this one, since is violates a
							// condition ordering constraint.
							buildFinding("`" + conditionIdentifier +
									"` needs to be used before `" + constraint + "`",
									buildLocation().forToken(conditionToken)).createAndStore();
						}
					}
			);
			previousConditions.add(conditionIdentifier);
		}
	}

	/**
	 * Processes a list of preprocessor directive tokens and returns any conditions from the directives.
	 *
	 * @param tokens
	 * 		The list of preprocessor directive tokens to process.
	 * @return
	 * 		The list of pairs of preprocessor directive tokens and the conditions extracted from it.
	 */
	private List<Pair<IToken, String>> processTokenConditions(List<IToken> tokens) {
		List<Pair<IToken, String>> conditions = new ArrayList<>();
		for (IToken token: tokens) {
			String tokenText = token.getText();
			String condition = tokenText.replaceFirst(DIRECTIVE_PATTERN.pattern(), "").trim();
			// One surrounding pair of parentheses is stripped, so "#if (FOO)" gives "FOO".
			if (condition.startsWith("(") && condition.endsWith(")")) {
				condition = condition.substring(1, condition.length() - 1).trim();
			}
			// Any condition that is not a single identifier, such as "defined(X)" or "A && B", is
			// skipped and takes no part in ordering.
			if (condition.chars().anyMatch(c -> !Character.isJavaIdentifierPart(c))) {
				// non-java identifier characters are not expected in condition identifiers
				continue;
			}
			conditions.add(new Pair<>(token, condition));
		}

		return conditions;
	}

	/**
	 * For a set of constraints <i>X < Y</i>, where X and Y can be in an arbitrary order, checks if both <i>X < Y</i>
	 * and <i>Y < X</i> were defined. This would make it impossible to avoid a finding for this check, which may have
	 * been from an error rather then intentional. Thus, a warning is printed to the log when such a pair of constraints
	 * exists in the configuration.
	 */
	private void checkForInvalidConstraints() {
		Set<Set<String>> invalidConstraints = new HashSet<>();

		for (Map.Entry<String, Set<String>> constraintEntry: conditionOrderConstraints.entrySet()) {
			Set<String> constraints = constraintEntry.getValue();
			for (String constraint : constraints) {
				// Every value in a set is also a key, since each entry adds all its identifiers as
				// keys, so get never returns null here.
				if (conditionOrderConstraints.get(constraint).contains(constraintEntry.getKey())
						&& !invalidConstraints.contains(Set.of(constraint, constraintEntry.getKey()))) {
					LOGGER.warn("Invalid configuration: Found {} < {} and {} < {} constraints", constraint,
							constraintEntry.getKey(), constraintEntry.getKey(), constraint);
					invalidConstraints.add(Set.of(constraint, constraintEntry.getKey()));
				}
			}
		}
	}
}
