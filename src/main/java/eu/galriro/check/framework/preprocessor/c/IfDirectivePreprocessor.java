package eu.galriro.check.framework.preprocessor.c;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor.FilePreprocessorContext;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.IncludedFilesContext;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorException;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.Pair;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * Evaluates {@link ETokenType#IF_DIRECTIVE} and {@link ETokenType#ELIF_DIRECTIVE}.
 * <p>
 * {@link #processIfDirective(List, int, ConditionalRegionStack, FilePreprocessorContext, CPreprocessor, IncludedFilesContext)}
 * uses {@link ConditionalRegionStack} to keep track of previous preprocessing steps. Thus, it is important that
 * {@code processIfDirective} is called for each {@link ETokenType#IF_DIRECTIVE}, {@link ETokenType#ELIF_DIRECTIVE},
 * {@link ETokenType#ELSE_DIRECTIVE} and {@link ETokenType#ENDIF_DIRECTIVE} for each file in order.
 */
public class IfDirectivePreprocessor {

	/** Cache for conditional expressions and their calculated value. */
	private static final Cache<String, Boolean> EXPRESSION_CACHE = Caffeine.newBuilder().maximumSize(10_000).build();
	/**
	 * Cache for tokenized #if/#elif/#ifdef/#ifndef conditions. Keys include the full directive token text and language
	 * so identical conditions can be reused across files.
	 */
	private static final Cache<ConditionTokenCacheKey, List<IToken>> CONDITION_TOKENIZATION_CACHE = Caffeine
			.newBuilder().maximumSize(10_000).build();

	/**
	 * Maximum amount of tokens that permits putting an if-condition in the {@link #CONDITION_TOKENIZATION_CACHE}.
	 */
	private static final int CACHE_ENTRY_MAX_TOKENS = 64;

	/**
	 * The scanner can give these operators other spellings such as C++ "and", so the JavaScript
	 * symbol is chosen by token type rather than token text.
	 */
	private static final Map<ETokenType, String> ALTERNATIVE_TOKEN_TEXTS = CollectionUtils.asMap(
			Pair.createPair(ETokenType.OROR, "||"),
			Pair.createPair(ETokenType.ANDAND, "&&"),
			Pair.createPair(ETokenType.NOT, "!"),
			Pair.createPair(ETokenType.COMP, "~"),
			Pair.createPair(ETokenType.NOTEQ, "!="),
			Pair.createPair(ETokenType.AND, "&"),
			Pair.createPair(ETokenType.OR, "|"),
			Pair.createPair(ETokenType.XOR, "^"),
			Pair.createPair(ETokenType.ANDEQ, "&="),
			Pair.createPair(ETokenType.OREQ, "|="),
			Pair.createPair(ETokenType.XOREQ, "^="));

	/** Pattern to replace suffixes of int-literals. */
	private static final Pattern NUMBER_WITH_SIZE_OR_SIGNEDNESS_PATTERN = Pattern.compile("([0-9])[uUsSlL]{1,2}");

	/** Builtin function that checks whether a header can be included. */
	public static final String HAS_INCLUDE_BUILTIN_FUNCTION = "__has_include";

	public static final String HAS_INCLUDE_NEXT_BUILTIN_FUNCTION = "__has_include_next";

	// Pattern to check whether a number literal contains a non-zero digit
	private static final Pattern NON_ZERO_PATTERN = Pattern.compile("[1-9a-fA-F]");

	/** Tests if the given token is a {@link ETokenType#IF_DIRECTIVE}. */
	public static boolean isIfDirective(IToken token) {
		return isDirectiveWithNamePrefix(token, "if");
	}

	/** Tests if the given token is a {@link ETokenType#ENDIF_DIRECTIVE}. */
	public static boolean isEndIfDirective(IToken token) {
		return isDirectiveWithNamePrefix(token, "endif");
	}

	/** Tests if the given token is a {@link ETokenType#ELIF_DIRECTIVE}. */
	public static boolean isElifDirective(IToken token) {
		return isDirectiveWithNamePrefix(token, "elif");
	}

	/** Tests if the given token is a {@link ETokenType#ELSE_DIRECTIVE}. */
	public static boolean isElseDirective(IToken token) {
		return isDirectiveWithNamePrefix(token, "else");
	}

	/** Tests if the given token is an if, elif, else or endif directive. */
	public static boolean isConditionalDirective(IToken token) {
		return isIfDirective(token) || isElifDirective(token) || isElseDirective(token) || isEndIfDirective(token);
	}

	/** Check if a given token corresponds to an `#` followed by a name like "if" or "include". */
	private static boolean isDirectiveWithNamePrefix(IToken token, String directiveNamePrefix) {
		String tokenText = token.getText();
		if (tokenText.charAt(0) != '#') {
			return false;
		}
		int directiveNameBegin = skipWhitespaces(tokenText, 1);
		// Matches by prefix, so "if" also matches "#ifdef" and "#ifndef", and any whitespace after
		// the '#' is skipped first. The token text must be non-empty, or charAt(0) throws.
		return tokenText.regionMatches(directiveNameBegin, directiveNamePrefix, 0, directiveNamePrefix.length());
	}

	private static int skipWhitespaces(String text, int startIndex) {
		int currentIndex = startIndex;
		while (currentIndex < text.length() && Character.isWhitespace(text.charAt(currentIndex))) {
			currentIndex++;
		}
		return currentIndex;
	}

	/**
	 * Processes one of {@link ETokenType#IF_DIRECTIVE}, {@link ETokenType#ELIF_DIRECTIVE},
	 * {@link ETokenType#ELSE_DIRECTIVE} or {@link ETokenType#ENDIF_DIRECTIVE}, depending on the given token in
	 * tokens at tokenIndex.
	 * <p>
	 * If the content should be retained, the {@code #} token is returned for removal.
	 * <p>
	 * If the content should be removed, either a region is returned for removal containing the current if-, elif- or
	 * else-"block" or the {@code #} token is returned to only remove the directive itself.
	 */
	public static PreprocessorTokenReplacement processIfDirective(List<IToken> tokens, int tokenIndex,
			ConditionalRegionStack conditionalRegionStack, FilePreprocessorContext context,
			CPreprocessor preprocessor, IncludedFilesContext includedFiles) throws PreprocessorException {
		IToken currentToken = tokens.get(tokenIndex);
		PreprocessorUsageInformation preprocessorUsageInformation = new PreprocessorUsageInformation();

		if (isIfDirective(currentToken)) {
			List<IToken> condition = extractCondition(currentToken);
			if (conditionIsTrue(condition, context, preprocessor, preprocessorUsageInformation, includedFiles)) {
				conditionalRegionStack.pushConditionalRegion(currentToken, true);
				return generateDirectiveRemovalReplacement(tokenIndex, preprocessorUsageInformation, null);
			} else {
				conditionalRegionStack.pushConditionalRegion(currentToken, false);
				// The condition is false, so everything from this directive up to the next else,
				// elif or endif on the same level is removed.
				int endIndex = findIndexOfNextConditionalEnd(tokens, tokenIndex);
				if (endIndex < 0)
					return PreprocessorTokenReplacement.createSingleTokenRemovalWithError(
							"could not find if directive region end", tokenIndex,
							preprocessorUsageInformation);
				// The end index is exclusive, so the next else, elif or endif stays in the stream
				// and is processed by its own call.
				return new PreprocessorTokenReplacement(Collections.emptyList(), tokenIndex, endIndex,
						preprocessorUsageInformation);
			}
		} else if (isElifDirective(currentToken)) {
			if (conditionalRegionStack.isEmpty())
				return generateUnbalancedIfDirectivesReplacement(tokenIndex, includedFiles,
						preprocessorUsageInformation);

			Pair<IToken, Boolean> previousRegion = conditionalRegionStack.popConditionalRegion();
			if (!previousRegion.getSecond() && conditionIsTrue(extractCondition(currentToken), context, preprocessor,
					preprocessorUsageInformation, includedFiles)) {
				conditionalRegionStack.pushConditionalRegion(currentToken, true);
				return generateDirectiveRemovalReplacement(tokenIndex, preprocessorUsageInformation, previousRegion);
			} else {
				// Once an earlier branch was taken, this elif is never evaluated and the flag
				// stays true, so every later elif or else block is also removed.
				conditionalRegionStack.pushConditionalRegion(currentToken, previousRegion.getSecond());
				return generateRegionRemovalReplacement(tokens, tokenIndex, includedFiles, preprocessorUsageInformation,
						previousRegion);
			}
		} else if (isElseDirective(currentToken)) {
			if (conditionalRegionStack.isEmpty())
				return generateUnbalancedIfDirectivesReplacement(tokenIndex, includedFiles,
						preprocessorUsageInformation);

			Pair<IToken, Boolean> previousRegion = conditionalRegionStack.popConditionalRegion();
			if (previousRegion.getSecond()) {
				conditionalRegionStack.pushConditionalRegion(currentToken, previousRegion.getSecond());
				return generateRegionRemovalReplacement(tokens, tokenIndex, includedFiles, preprocessorUsageInformation,
						previousRegion);
			} else {
				conditionalRegionStack.pushConditionalRegion(currentToken, true);
				return generateDirectiveRemovalReplacement(tokenIndex, preprocessorUsageInformation, previousRegion);
			}
		} else if (isEndIfDirective(currentToken)) {
			if (conditionalRegionStack.isEmpty())
				return generateUnbalancedIfDirectivesReplacement(tokenIndex, includedFiles,
						preprocessorUsageInformation);

			// previousRegion holds the last branch directive of this region, such as the #else,
			// not necessarily the opening #if.
			Pair<IToken, Boolean> previousRegion = conditionalRegionStack.popConditionalRegion();
			return generateDirectiveRemovalReplacement(tokenIndex, preprocessorUsageInformation, previousRegion);
		} else {
			CCSMAssert.fail("should not be reachable");
			return null;
		}
	}

	private static PreprocessorTokenReplacement generateUnbalancedIfDirectivesReplacement(int tokenIndex,
			IncludedFilesContext includedFiles, PreprocessorUsageInformation preprocessorUsageInformation) {
		return PreprocessorTokenReplacement.createSingleTokenRemovalWithError("unbalanced if directives", tokenIndex,
				preprocessorUsageInformation);
	}

	private static PreprocessorTokenReplacement generateDirectiveRemovalReplacement(int tokenIndex,
			PreprocessorUsageInformation preprocessorUsageInformation, Pair<IToken, Boolean> previousRegion) {
		if (previousRegion == null)
			return new PreprocessorTokenReplacement(Collections.emptyList(), tokenIndex, tokenIndex + 1,
					preprocessorUsageInformation);
		else
			return new PreprocessorConditionalTokenReplacement(previousRegion.getFirst(), Collections.emptyList(),
					tokenIndex, tokenIndex + 1, preprocessorUsageInformation);
	}

	private static PreprocessorTokenReplacement generateRegionRemovalReplacement(List<IToken> tokens,
			int conditionalDirectiveTokenIndex, IncludedFilesContext includedFiles,
			PreprocessorUsageInformation preprocessorUsageInformation, Pair<IToken, Boolean> previousRegion) {
		int endIndex = findIndexOfNextConditionalEnd(tokens, conditionalDirectiveTokenIndex);
		if (endIndex < 0)
			return PreprocessorTokenReplacement.createSingleTokenRemovalWithError(
					"could not find if directive region end", conditionalDirectiveTokenIndex,
					preprocessorUsageInformation);
		return new PreprocessorConditionalTokenReplacement(previousRegion.getFirst(),
				Collections.emptyList(), conditionalDirectiveTokenIndex, endIndex,
				preprocessorUsageInformation);
	}

	/** Finds the index of the next else, elif or endif directive on the same nesting level. */
	private static int findIndexOfNextConditionalEnd(List<IToken> tokens, int conditionalTokenIndex) {
		// A nested #if, #ifdef or #ifndef raises the nesting, so else, elif and endif inside it
		// are skipped. Returns -1 if the region is never closed.
		int nesting = 0;
		for (int i = conditionalTokenIndex + 1; i < tokens.size(); ++i) {
			if (isIfDirective(tokens.get(i))) {
				nesting++;
			}
			boolean endif = isEndIfDirective(tokens.get(i));
			if (nesting == 0
					&& (endif || isElseDirective(tokens.get(i)) || isElifDirective(tokens.get(i)))) {
				return i;
			}
			if (endif && nesting > 0) {
				nesting--;
			}
		}
		return -1;
	}

	/**
	 * Extract the a List of tokens from a ifdef, ifndef, if or elif preprocessor directive.
	 *
	 * Returns the tokens exactly as they follow the directive. The only modification being that in the ifdef and ifndef
	 * case, the macro name is surrounded with a defined or a negated defined.
	 */
	public static List<IToken> extractCondition(IToken token) {
		// The language is part of the key because the same text can scan to different tokens in
		// different languages.
		ConditionTokenCacheKey key = new ConditionTokenCacheKey(token.getText(), token.getLanguage());
		List<IToken> cached = CONDITION_TOKENIZATION_CACHE.getIfPresent(key);
		if (cached != null) {
			return cached;
		}

		List<IToken> computed = computeConditionTokens(token);
		// Only short conditions are cached, because the size limit bounds the number of entries,
		// not their length. List.copyOf makes the shared list unmodifiable.
		if (computed.size() <= CACHE_ENTRY_MAX_TOKENS) {
			CONDITION_TOKENIZATION_CACHE.put(key, computed);
		}
		return computed;
	}

	private static List<IToken> computeConditionTokens(IToken token) {
		// Example: "#ifndef A" gives "ifndef A", which scans to two tokens and becomes
		// "!defined(A)". "#if X > 1" returns the tokens after "if".
		String content = token.getText().trim().substring(1);
		List<IToken> subTokens = ScannerUtils.getTokens(content, token.getLanguage(), token.getOriginId());
		if (subTokens.size() == 2 && subTokens.get(0).getText().equals("ifdef")) {
			return List
					.copyOf(CPreprocessingUtils.scanMacroContent("defined(" + subTokens.get(1).getText() + ")",
							token.getLanguage()));
		}
		if (subTokens.size() == 2 && subTokens.get(0).getText().equals("ifndef")) {
			return List
					.copyOf(CPreprocessingUtils.scanMacroContent("!defined(" + subTokens.get(1).getText() + ")",
							token.getLanguage()));
		}
		return List.copyOf(subTokens.subList(1, subTokens.size()));
	}

	/** Transforms an if or elif condition into java script and evaluates its result. */
	/* package */ static boolean conditionIsTrue(List<IToken> condition, FilePreprocessorContext context,
			CPreprocessor preprocessor, PreprocessorUsageInformation preprocessorUsageInformation,
			IncludedFilesContext includedFiles)
			throws PreprocessorException {
		// Order matters. Names inside defined(...) must be resolved before macro expansion
		// replaces them with their bodies, and __has_include must become 1 or 0 before the next
		// loop turns every remaining identifier into 0.
		List<IToken> processedCondition = expandDefinedOperators(condition, context, preprocessorUsageInformation,
				includedFiles);
		processedCondition = expandMacroCalls(processedCondition, context, preprocessor, preprocessorUsageInformation,
				includedFiles);

		for (int i = 0; i < processedCondition.size(); i++) {
			IToken currentToken = processedCondition.get(i);
			if (tokenNameisBuiltinConditionFunction(currentToken))
				replaceHasIncludeOrHasIncludeNextFunction(processedCondition, i, currentToken, context, preprocessor);
		}
		for (int i = 0; i < processedCondition.size(); i++) {
			IToken currentToken = processedCondition.get(i);
			// As in the C preprocessor, identifiers left after expansion evaluate to 0. true and
			// false stay, and JavaScript reads them as booleans.
			if (currentToken.getType() == ETokenType.IDENTIFIER || isKeywordEvaluatingToZero(currentToken)) {
				processedCondition.set(i,
						currentToken.newToken(ETokenType.INTEGER_LITERAL, currentToken.getOffset(),
								currentToken.getLineNumber(), "0", currentToken.getOriginId()));
			}
		}

		// An empty condition counts as false. This also happens when a malformed defined cut the
		// condition off at its start.
		if (processedCondition.isEmpty()) {
			return false;
		}
		// Fast path for a single literal that avoids the script engine. "010" also counts as true
		// because it contains a 1.
		if (processedCondition.size() == 1 && processedCondition.get(0).getType() == ETokenType.INTEGER_LITERAL) {
			String numberString = processedCondition.get(0).getText();
			if (numberString.equals("0")) {
				return false;
			} else if (numberString.equals("1")) {
				return true;
			}
			if (numberString.startsWith("0b") || numberString.startsWith("0B") || numberString.startsWith("0x")
					|| numberString.startsWith("0X")) {
				numberString = numberString.substring(2);
			}
			return NON_ZERO_PATTERN.matcher(numberString).find();
		}

		// Comments are dropped only here. The single-literal check above still sees them.
		processedCondition = CollectionUtils.filter(processedCondition,
				token -> token.getType().getTokenClass() != ETokenClass.COMMENT);
		String expression = concatToJavascriptExpression(processedCondition);
		// Keyed by the JavaScript text, so identical conditions from different files are evaluated
		// once. Results of failed evaluations are cached as false too.
		return EXPRESSION_CACHE.get(expression, IfDirectivePreprocessor::evaluateExpression);
	}

	/**
	 * Tests whether the given token is a keyword that is replaced by {@code 0} in a condition. As in the C/C++
	 * preprocessor, this holds for all keywords except {@code true} and {@code false}.
	 */
	private static boolean isKeywordEvaluatingToZero(IToken token) {
		if (token.getType().getTokenClass() != ETokenClass.KEYWORD) {
			return false;
		}
		String text = token.getText();
		return !text.equals("true") && !text.equals("false");
	}

	private static List<IToken> expandMacroCalls(List<IToken> unprocessedCondition, FilePreprocessorContext context,
			CPreprocessor preprocessor, PreprocessorUsageInformation preprocessorUsageInformation,
			IncludedFilesContext includedFiles) throws PreprocessorException {
		List<IToken> processedCondition = new ArrayList<>();
		for (int i = 0; i < unprocessedCondition.size(); i++) {
			IToken currentToken = unprocessedCondition.get(i);

			Optional<MacroDefinition> macro = context.findMacroDefinition(currentToken, includedFiles);
			// The internal __has_include definitions are kept unexpanded so that they can be
			// resolved below against the include paths.
			if (macro.isPresent() && !isBuiltinConditionFunctionCall(currentToken, macro.get())) {
				MacroInvocationPreprocessor macroInvocationPreprocessor = new MacroInvocationPreprocessor(
						preprocessor.getExpansionStepsLogger());
				PreprocessorTokenReplacement replacement = macroInvocationPreprocessor.expandTopLevelMacroInvocation(i,
						unprocessedCondition, macro.get(), context, includedFiles);
				// No expansion happened, for example a function-like macro without arguments. The
				// name is kept and later becomes 0.
				if (replacement == null || replacement.countReplacedTokens() == 0) {
					processedCondition.add(currentToken);
					continue;
				}
				processedCondition.addAll(replacement.replacementTokens);
				preprocessorUsageInformation.addFrom(replacement.preprocessorUsageInformation);
				// Skips the macro name and its arguments that the expansion consumed.
				i = replacement.originalTokensEndIndex - 1; // i will be increased again by the loop
			} else {
				processedCondition.add(currentToken);
			}
		}
		return processedCondition;
	}

	private static boolean isBuiltinConditionFunctionCall(IToken currentToken, MacroDefinition macro) {
		return tokenNameisBuiltinConditionFunction(currentToken) && macro.macroDeclarationLocation
				.equals(CPreprocessingUtils.LOCATION_FOR_INTERNAL_DEFAULT_DEFINES);
	}

	private static boolean tokenNameisBuiltinConditionFunction(IToken currentToken) {
		if (currentToken.getType() != ETokenType.IDENTIFIER) {
			return false;
		}
		return currentToken.getText().equals(HAS_INCLUDE_BUILTIN_FUNCTION)
				|| currentToken.getText().equals(HAS_INCLUDE_NEXT_BUILTIN_FUNCTION);
	}

	private static void replaceHasIncludeOrHasIncludeNextFunction(List<IToken> processedCondition, int functionPosition,
			IToken currentToken, FilePreprocessorContext context, CPreprocessor preprocessor) {
		IToken functionNameToken = processedCondition.get(functionPosition);
		boolean isIncludeNext;

		if (functionNameToken.getText().equals(HAS_INCLUDE_BUILTIN_FUNCTION)) {
			isIncludeNext = false;
		} else if (functionNameToken.getText().equals(HAS_INCLUDE_NEXT_BUILTIN_FUNCTION)) {
			isIncludeNext = true;
		} else {
			return;
		}

		// The argument lies between "name(" and ")". Example: [__has_include, (, <, a, ., h, >, ),
		// ||, X] becomes [1, ||, X].
		int includedNameStartIndex = functionPosition + 2;
		int includedNameEndIndex = findFunctionRParenPosition(processedCondition, functionPosition);
		// A malformed call is left as it is. The name is an identifier, so it later becomes 0.
		if (includedNameEndIndex == -1)
			return;

		List<IToken> functionArgument = processedCondition.subList(includedNameStartIndex, includedNameEndIndex);
		String includedName = CPreprocessor.extractIncludedNameWithoutMacroExpansion(functionArgument).orElse(null);
		if (includedName == null) {
			return;
		}
		IncludeDirective includeDirective = isIncludeNext ? IncludeDirective.createIncludeNextDirective(includedName)
				: IncludeDirective.createIncludeDirective(includedName);

		boolean canResolveInclude = preprocessor.resolveInclude(context.uniformPath, includeDirective).isPresent();
		if (canResolveInclude)
			processedCondition.set(functionPosition,
					currentToken.newToken(ETokenType.INTEGER_LITERAL, currentToken.getOffset(),
							currentToken.getLineNumber(), "1", currentToken.getOriginId()));
		else
			processedCondition.set(functionPosition,
					currentToken.newToken(ETokenType.INTEGER_LITERAL, currentToken.getOffset(),
							currentToken.getLineNumber(), "0", currentToken.getOriginId()));

		// Removes "(" through ")" inclusive. Only the 1 or 0 at functionPosition is left, so the
		// caller's index stays valid.
		processedCondition.subList(functionPosition + 1, includedNameEndIndex + 1).clear();
	}

	private static int findFunctionRParenPosition(List<IToken> processedCondition, int functionPosition) {
		// At least the name, "(" and one more token are required.
		if (processedCondition.size() <= functionPosition + 2
				|| processedCondition.get(functionPosition + 1).getType() != ETokenType.LPAREN) {
			return -1;
		}
		// Takes the first ")", so the argument cannot contain parentheses of its own.
		return TokenStreamUtils.firstTokenMatching(processedCondition, functionPosition, ETokenType.RPAREN);
	}

	/** Converts a list of tokens to java script code that can be used as expression for ECMAScript Engines. */
	private static String concatToJavascriptExpression(List<IToken> conditionTokens) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < conditionTokens.size(); i++) {
			// Separating tokens with spaces keeps neighbouring tokens from fusing into one, e.g.
			// "- -1" into "--1". The scanner splits a right shift into two ">", which are joined again.
			if (i > 0 && !(conditionTokens.get(i - 1).getType() == ETokenType.GT
					&& conditionTokens.get(i).getType() == ETokenType.GT)) {
				builder.append(" ");
			}
			IToken token = conditionTokens.get(i);
			String tokenText = ALTERNATIVE_TOKEN_TEXTS.get(token.getType());
			if (tokenText == null) {
				tokenText = token.getText();
			}
			if (token.getType().isLiteral()) {
				tokenText = stripNumberSuffixes(tokenText);
			}
			builder.append(tokenText);
		}
		return builder.toString();
	}

	/**
	 * Strip any number suffixes like "u8" for unsigned int 8 to produce java script that is interpretable as
	 * expression.
	 */
	private static String stripNumberSuffixes(String expression) {
		// Example: "42ul" becomes "42". A suffix is stripped only when it directly follows a
		// decimal digit.
		return NUMBER_WITH_SIZE_OR_SIGNEDNESS_PATTERN.matcher(expression).replaceAll("$1");
	}

	/**
	 * Replaces all occurrences of <code>defined(X)</code>, <code>defined X</code> in <code>Y</code> if <code>X</code>
	 * is a macro definition, with <code>1</code> and with <code>0</code> if the macro is not defined.
	 */
	private static List<IToken> expandDefinedOperators(List<IToken> tokens, FilePreprocessorContext context,
			PreprocessorUsageInformation preprocessorUsageInformation, IncludedFilesContext includedFiles) {
		List<IToken> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() == ETokenType.IDENTIFIER && token.getText().equals("defined")) {
				IToken macroToken;
				if (TokenStreamUtils.hasTokenTypeSequence(tokens, i + 1, ETokenType.LPAREN, ETokenType.IDENTIFIER,
						ETokenType.RPAREN)) {
					macroToken = tokens.get(i + 2);
					// Together with the loop increment, this consumes "(", the name and ")".
					i += 3;
				} else if (TokenStreamUtils.hasTokenTypeSequence(tokens, i + 1, ETokenType.IDENTIFIER)) {
					macroToken = tokens.get(i + 1);
					i++;
				} else {
					// A defined without a name drops the rest of the condition, keeping only the
					// tokens before it.
					return result; // error case
				}
				Optional<MacroDefinition> macro = context.findMacroDefinition(macroToken, includedFiles);
				String value;
				if (macro.isPresent()) {
					value = "1";
					// A dependency is recorded only when the macro exists.
					preprocessorUsageInformation.addMacroDefinitionDependencyOn(macro.get());
				} else {
					value = "0";
				}
				result.add(
						token.newToken(ETokenType.INTEGER_LITERAL, token.getOffset(), token.getLineNumber(), value,
								token.getOriginId()));
			} else {
				result.add(token);
			}
		}
		return result;
	}

	/**
	 * Evaluated the expression through ECMAScript Engine and get the result.
	 *
	 * @return {@link Boolean#TRUE} or {@link Boolean#FALSE} depending on the evaluation result.
	 *         {@link Boolean#FALSE} if an Error occurs like invalid expressions.
	 *
	 */
	private static Boolean evaluateExpression(String expression) {
		try {
			Context context = ContextFactory.getGlobal().enterContext();
			// The scope has the JavaScript standard objects but no access to Java packages.
			Scriptable scope = context.initSafeStandardObjects();
			Object result = context.evaluateString(scope, expression, "EvaluationScript", 1, null);
			if (result instanceof Boolean) {
				return (Boolean) result;
			} else if (result instanceof Integer) {
				// The engine can return a numeric result as either Integer or Double. Any other
				// result type, such as a string or undefined, counts as false.
				return 0 != (Integer) result;
			} else if (result instanceof Double) {
				return 0 != ((Integer) Context.jsToJava(result, Integer.class));
			}
			return false;
		} catch (EvaluatorException | EcmaError e) {
			return false;
		}
	}

	/**
	 * Keeps track of conditional regions (#if to #endif blocks).
	 * <p>
	 * Each element of the stack is a Pair, where the first element is the token that started the conditional region.
	 * Initially, it is the #if. The second element specifies whether the current block in the conditional region is the
	 * one that was included.
	 */
	/* package */ static class ConditionalRegionStack {

		/**
		 * Each elif or else pops and pushes again, so the depth always equals the current #if
		 * nesting depth.
		 */
		private final ArrayDeque<Pair<IToken, Boolean>> conditionalRegions = new ArrayDeque<>();

		/**
		 * The flag means this branch or any earlier branch of the same region was included, not
		 * only the current one.
		 */
		private void pushConditionalRegion(IToken currentToken, boolean currentOrPreviousRegionIsIncluded) {
			this.conditionalRegions.push(new Pair<>(currentToken, currentOrPreviousRegionIsIncluded));
		}

		private Pair<IToken, Boolean> popConditionalRegion() {
			return this.conditionalRegions.pop();
		}

		public boolean isEmpty() {
			return this.conditionalRegions.isEmpty();
		}
	}

	/** Key for the {@link #CONDITION_TOKENIZATION_CACHE}. */
	private record ConditionTokenCacheKey(String directiveText, ELanguage language) {
		// empty
	}
}
