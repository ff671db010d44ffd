package eu.galriro.check.framework.preprocessor.c;

import static eu.galriro.check.framework.preprocessor.c.CPreprocessor.isPragmaDirectiveToken;
import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.CONCATENATION;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.ILLEGAL_CHARACTER;
import static eu.galriro.check.framework.scanner.ETokenType.INTEGER_LITERAL;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.findMatchingClosingToken;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.hasTokenTypeSequence;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.startsWith;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor.FilePreprocessorContext;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.IncludedFilesContext;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorException;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.preprocessor.c.PreprocessorInternalToken.UseCase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.IdentityHashSet;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Expands macro invocations in {@link IToken} lists.
 */
public class MacroInvocationPreprocessor {

	/** Tracks dynamic information used in the recursive expansion: Blue painted tokens and the macro stack */
	/* package */ static class TokenDisablingContext {

		/**
		 * Names of the macros whose replacement lists are being rescanned, innermost on top. A
		 * token whose text equals any of them is painted blue instead of being expanded.
		 */
		private final ArrayDeque<String> expandingMacroNameStack;
		/**
		 * Membership is by object identity, not by text. Only the exact token instances that were
		 * painted stay unexpandable; another token with the same text can still be expanded.
		 */
		private final IdentityHashSet<IToken> bluePaintedTokens;

		TokenDisablingContext() {
			this.expandingMacroNameStack = new ArrayDeque<>();
			this.bluePaintedTokens = new IdentityHashSet<>();
		}

		private void pushDisabledMacroName(String currentMacroName) {
			expandingMacroNameStack.push(currentMacroName);
		}

		private boolean isInCurrentStack(IToken iToken) {
			return expandingMacroNameStack.contains(iToken.getText());
		}

		private void popDisabledMacroName() {
			expandingMacroNameStack.pop();
		}

		public boolean isPaintedBlue(IToken token) {
			return bluePaintedTokens.contains(token);
		}

		private void paintBlue(IToken token) {
			bluePaintedTokens.add(token);
		}

		@Override
		public String toString() {
			return "(" + StringUtils.concat(expandingMacroNameStack, ", ") + ")" + " ("
					+ bluePaintedTokens.stream().map(token -> token.getText() + "\u00b0").collect(Collectors.joining(", "))
					+ ")";
		}

	}

	/** The utility to log each preprocessing step */
	private final MacroExpansionStepsLogger expansionStepsLogger;

	/** Logger for problems found during macro expansion */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Constructs an object with which macro invocations can be expanded.
	 */
	public MacroInvocationPreprocessor(MacroExpansionStepsLogger expansionStepsLogger) {
		this.expansionStepsLogger = expansionStepsLogger;
	}



	/**
	 * Expands a macro invocation at the index of the given tokens as in 6.10.3.4 of the C Standard.
	 * Given the invocation of a macro and its surrounding tokens, expansion can modify the list of tokens greedily to
	 * capture the correct amount of parameters.
	 *
	 * @param tokenIndex
	 * 		index of the name of the top level macro invocation in the file
	 * @param tokens
	 * 		the tokens in the file surrounding the invocation of the macro
	 * @param macro
	 * 		details for the macro
	 * @param fileContext
	 * 		the context of the file being preprocessed
	 * @param includedFilesContext
	 * 		a resolver for macro definitions in different files than the present one
	 *
	 * @return A datatype with information about the replaced token validity range and the tokens
	 * to replace it, or {@code null} if there was no macro invocation
	 *
	 * @throws PreprocessorException
	 * 		if macro expansion goes wrong
	 */
	/* package */ PreprocessorTokenReplacement expandTopLevelMacroInvocation(int tokenIndex, List<IToken> tokens,
			MacroDefinition macro, FilePreprocessorContext fileContext,
			IncludedFilesContext includedFilesContext) throws PreprocessorException {
		// Computed only to move the file's line number to the last token of the call, which can be
		// on a later line when the arguments span lines. expandMacro determines the call tokens
		// again.
		List<IToken> replacementTokens = determineMacroCallTokens(tokenIndex, tokens, macro.isFunctionMacro,
				Collections.emptyList());
		if (!replacementTokens.isEmpty()) {
			fileContext.setLineNumber(CollectionUtils.getLast(replacementTokens).getLineNumber());
		}
		// Each top-level invocation gets a fresh disabling context, so no names are disabled and
		// nothing is painted at the start.
		return expandMacro(tokenIndex, tokens, Collections.emptyList(), macro, fileContext, new TokenDisablingContext(), includedFilesContext);
	}

	/**
	 * Finds the invocation of a macro and its arguments in the given tokens and replaces it according to 6.10.3
	 * of the C Standard.
	 *
	 * @see #determineMacroCallTokens for expansion of argument list.
	 *
	 * @param tokenIndex
	 * 		index of the name of the top level macro invocation in the file
	 * @param tokens
	 * 		the tokens in the file surrounding the invocation of the macro
	 * @param currentMacro
	 * 		details for the macro
	 * @param fileContext
	 * 		the context of the file being preprocessed
	 *
	 * @return A datatype with information about the replaced token validity range and the tokens
	 * 		to replace it, or {@code null} if there was no macro invocation
	 * @throws PreprocessorException
	 * 		if macro expansion goes wrong
	 */
	private PreprocessorTokenReplacement expandMacro(int tokenIndex, List<IToken> tokens,
			List<IToken> successorTokens, MacroDefinition currentMacro, FilePreprocessorContext fileContext,
			TokenDisablingContext tokenDisablingContext, IncludedFilesContext includedFilesContext) throws PreprocessorException {
		//required invariant for macro expansion as per C Standard 6.10.3
		CCSMAssert.isTrue(currentMacro.macroName.equals(tokens.get(tokenIndex).getText()),
				() -> "macro name " + currentMacro.macroName + " must match current token " + tokens.get(tokenIndex).getText());

		List<IToken> tokensToReplace = determineMacroCallTokens(tokenIndex, tokens, currentMacro.isFunctionMacro,
				successorTokens);
		// a function-like macro, that doesn't fully match in tokens and in successorTokens is not valid as per C Standard.
		if(currentMacro.isFunctionMacro && tokensToReplace.size() == 1) {
			return null;
		}

		// Successor tokens are consumed only when the call runs past the end of tokens. Example:
		// tokens = [F], tokenIndex 0 and a call F ( a ) of 4 tokens give 4 - (1 - 0) = 3 used
		// successors. Otherwise the file tokens after the call are put in front of the successors,
		// so the rescan can read them.
		int numUsedSuccessorTokens = 0;
		if (tokens.size() > tokenIndex + tokensToReplace.size()) {
			successorTokens = CPreprocessingUtils.concat(tokens.subList(tokenIndex + tokensToReplace.size(), tokens.size()), successorTokens);
		} else {numUsedSuccessorTokens = tokensToReplace.size() - (tokens.size() - tokenIndex);}

		PreprocessorUsageInformation macroUsageInformation = new PreprocessorUsageInformation();

		macroUsageInformation.addMacroContentDependencyOn(currentMacro);
		List<IToken> remainingTokens = successorTokens
				.subList(numUsedSuccessorTokens, successorTokens.size());
		expansionStepsLogger.logStatusMessage(tokensToReplace, remainingTokens,
				"[begin] macro invocation", tokenDisablingContext);
		expansionStepsLogger.logStatusMessage(Collections.emptyList(), () -> "Disabling Context: " + StringUtils.concat(tokenDisablingContext.expandingMacroNameStack, ", "), tokenDisablingContext);

		// This happens for a function-like macro whose "(" has no matching ")" in tokens when no
		// successors were given.
		if (tokensToReplace.isEmpty()) {
			// replacement doesn't cover any tokens: nothing to replace
			return null;
		}
		expansionStepsLogger.logStatusMessage("macro definition", currentMacro::toString);

		// collect parameters (arguments) to macros and expand them recursively with the current disabling context
		PairList<String, List<IToken>> originalArguments = extractArgumentsFromCall(currentMacro,
				tokensToReplace);
		PairList<String, List<IToken>> expandedPairList = expandArguments(currentMacro, fileContext,
				tokenDisablingContext, includedFilesContext, macroUsageInformation, originalArguments);

		// Perform 1. Stringification & 2. Insertion of the arguments (param replacement)
		List<IToken> afterSteps = new ArrayList<>(currentMacro.replacementList);
		// Stringification runs before parameter insertion, so "#x" still sees the parameter name
		// and not the inserted argument.
		stringifyParametersInPlace(afterSteps, originalArguments);
		expansionStepsLogger.logStatusMessage(afterSteps, "1. after stringification", tokenDisablingContext);
		afterSteps = replaceParameterNamesWithArguments(
				afterSteps, originalArguments, expandedPairList,
				currentMacro);
		expansionStepsLogger.logStatusMessage(afterSteps,"2. after parameter insertion", tokenDisablingContext);

		// perform 3. concatenation as per C Std. 6.10.3.3
		concatenateTokensInPlace(afterSteps);
		// Empty-argument placeholders exist only to give ## an operand; once concatenation is done
		// they are dropped.
		afterSteps.removeIf(MacroInvocationPreprocessor::isEmptyMacroArgumentToken);

		expansionStepsLogger.logStatusMessage(afterSteps, "3. after concatenation", tokenDisablingContext);

		afterSteps = evaluateSpecialMacros(afterSteps, expandedPairList, currentMacro, fileContext);

		// Pushed before rescanning, so that the macro's own name inside its expansion is painted
		// blue instead of being expanded again.
		tokenDisablingContext.pushDisabledMacroName(currentMacro.macroName);
		// perform 4. rescanning and Painting as per C Std. 6.10.3.4.
		Pair<List<IToken>, Integer> step4Results = expandMacrosInTokenList(afterSteps, remainingTokens, fileContext, tokenDisablingContext, macroUsageInformation, includedFilesContext);
		// Pop only when this macro is still on top. computeReplacementForCurrentToken clears the
		// whole stack when a nested function-like macro takes its "(" from the successor tokens,
		// so the name may already be gone. An unconditional pop could then remove another name or
		// throw on an empty deque.
		if (currentMacro.macroName.equals(tokenDisablingContext.expandingMacroNameStack.peek())) {
			tokenDisablingContext.popDisabledMacroName();
		}

		// remove blocker token as per C Std. 6.10.3.4.
		step4Results.getFirst().removeIf(MacroInvocationPreprocessor::isBlockerToken);
		expansionStepsLogger.logStatusMessage(step4Results.getFirst(), "4. after rescan ", tokenDisablingContext);

		// The end index covers the call plus any further successor tokens used by the rescan, so
		// it can lie beyond tokens.size() when the replacement reaches into the successors.
		return new PreprocessorMacroExpansionTokenReplacement(step4Results.getFirst(), tokenIndex,
				tokenIndex + tokensToReplace.size() + step4Results.getSecond(),
				macroUsageInformation, currentMacro.macroDeclarationLocation);
	}

	/** Evaluates macros with non-standard semantics, returns the {@code macroExpansion} otherwise */
	private static List<IToken> evaluateSpecialMacros(List<IToken> macroExpansion,
			PairList<String, List<IToken>> expandedArguments, MacroDefinition currentMacro,
			FilePreprocessorContext fileContext) {

		if(!NonStandardSemanticsMacroInvocationProcessor.isNonStandardSemanticsMacro(currentMacro, fileContext)) {
			return macroExpansion;
		}

		return NonStandardSemanticsMacroInvocationProcessor.evaluateNonStandardSemanticsMacro(macroExpansion,
				expandedArguments, currentMacro, fileContext);
	}

	/** Expands given {@code arguments} (defined by {@code currentMacro}), only for parameters that require expansion */
	private PairList<String, List<IToken>> expandArguments(MacroDefinition currentMacro,
			FilePreprocessorContext fileContext, TokenDisablingContext tokenDisablingContext,
			IncludedFilesContext includedFilesContext, PreprocessorUsageInformation macroUsageInformation,
			PairList<String, List<IToken>> originalArguments) throws PreprocessorException {
		PairList<String, List<IToken>> expandedParameterValues = new PairList<>(originalArguments.size());
		for (String parameterName : currentMacro.getParametersThatRequireExpansion()) {
			// The Optional is always present, because extractArgumentsFromCall maps every
			// parameter name or throws.
			List<IToken> input = originalArguments.getSecond(originalArguments.indexOfFirst(parameterName).get());

			expansionStepsLogger.incrementNestingDepth();
			// arguments are expanded in isolation, without any successor tokens
			List<IToken> output = expandMacrosInTokenList(input, Collections.emptyList(),
					fileContext, tokenDisablingContext, macroUsageInformation, includedFilesContext).getFirst();
			output.removeIf(MacroInvocationPreprocessor::isBlockerToken);

			expandedParameterValues.add(parameterName, output);
			expansionStepsLogger.decrementNestingDepth();
		}
		return expandedParameterValues;
	}

	/**
	 * Finds macro invocations in the given list of tokens and replaces them according to 6.10.3 of the C Standard.
	 *
	 * Note that this method expands whatever it is handed and hands the result back - it is the responsibility of the
	 * caller to make sure to start with an empty {@code tokenDisablingContext.expandingMacroNameStack} if that is
	 * desired.
	 *
	 * @see #determineMacroCallTokens for expansion of argument list.
	 *
	 * @param tokens
	 * 		the tokens to operate on
	 * @param sucessorTokens
	 * 		the tokens after the list of tokens to operate on
	 * @param fileContext
	 * 		the properties of the files to look up macros in
	 * @param tokenDisablingContext
	 * 		a datatype for currently active macro names and painted blue tokens
	 * @param preprocUsageInfo
	 * 		an aggregation of all used preprocessor directives for later processing. may be modified by this method
	 * @param includedFilesContext
	 * 		a resolver for macro definitions in different files than the present one
	 *
	 * @return A pair, in which the first object is all the given tokens, with all macro invocations replaced,
	 * and the second object is the number of tokens from {@code successorTokens} used for the macro replacement.
	 *
	 * @throws PreprocessorException
	 * 		if macro expansion goes wrong
	 */
	public Pair<List<IToken>, Integer> expandMacrosInTokenList(List<IToken> tokens, List<IToken> sucessorTokens, FilePreprocessorContext fileContext, TokenDisablingContext tokenDisablingContext, PreprocessorUsageInformation preprocUsageInfo, IncludedFilesContext includedFilesContext) throws PreprocessorException {
		if(tokens.isEmpty()) {
			return Pair.createPair(Collections.emptyList(), 0);
		}

		List<IToken> resultTokens = new ArrayList<>();
		int numUsedSuccessorTokens = 0;

		for (int i = 0; i < tokens.size(); i++) {
			IToken iToken = tokens.get(i);
			if(isPragmaDirectiveToken(iToken)) {
				resultTokens.add(iToken);
				continue;
			}
			if (!MacroDefinition.textCouldBeMacroName(iToken.getText())) {
				// only iToken, that could be a macro name are relevant
				resultTokens.add(iToken);
				continue;
			}
			PreprocessorTokenReplacement currentReplacement = computeReplacementForCurrentToken(tokens, i, sucessorTokens,
					fileContext, tokenDisablingContext, includedFilesContext);
			// Unknown names, painted tokens and function-like names without "(" stay unchanged.
			if (currentReplacement == null || currentReplacement.countReplacedTokens() == 0) {
				resultTokens.add(tokens.get(i));
				continue;
			}
			// modify state for relevant values: index i, resultTokens, usedSucessorTokens
			if(currentReplacement.getReplacementTokens().isEmpty()) {
				// An invocation that expands to nothing leaves a blocker marker in its place.
				// expandMacro and expandArguments strip these markers after rescanning.
				resultTokens.add(generateBlockerToken(tokens.get(0)));
			}
			preprocUsageInfo.addFrom(currentReplacement.preprocessorUsageInformation);
			// Only a replacement that runs past the end of tokens gives a nonzero count, and it
			// also ends the loop, so overwriting instead of summing is enough. Example: 3 tokens,
			// i = 2 and 4 replaced tokens give 4 - (3 - 2) = 3 successors.
			numUsedSuccessorTokens = Math.max(currentReplacement.countReplacedTokens() - (tokens.size() - i), 0);
			resultTokens.addAll(currentReplacement.replacementTokens);
			// Skip the replaced tokens; the -1 offsets the loop increment.
			i = i + currentReplacement.countReplacedTokens() - 1;
		}
		return Pair.createPair(resultTokens, numUsedSuccessorTokens);
	}

	/**
	 * Creates a new {@link IToken} from {@code inputToken}, with the only difference being the {@link UseCase} type
	 *
	 * An empty macro argument token is introduced during macro expansion (see {@link #replaceParameterNamesWithArguments}).
	 */
	private static IToken generateEmptyMacroArgumentToken(IToken inputToken) {
		return PreprocessorInternalToken.createFromToken(inputToken, UseCase.EMPTY_MACRO_ARGUMENT_TOKEN);
	}

	/**
	 * Returns true, if {@code token} has the {@link UseCase#EMPTY_MACRO_ARGUMENT_TOKEN} use case.
	 * If so, this token can simply be omitted in token lists, and e.g. not considered in the general {@link MacroInvocationPreprocessor#expandMacro}.
	 */
	private static boolean isEmptyMacroArgumentToken(IToken token) {
		return (token instanceof PreprocessorInternalToken) && ((PreprocessorInternalToken) token).useCase == UseCase.EMPTY_MACRO_ARGUMENT_TOKEN;
	}

	/**
	 * Creates a new {@link IToken} from {@code inputToken}, with the only difference being the {@link UseCase} type
	 *
	 * Generated for replacement results that are matched to a macro (see {@link #expandMacro}) and expand to no tokens to replace the invocation tokens.
	 */
	private static IToken generateBlockerToken(IToken inputToken) {
		return PreprocessorInternalToken.createFromToken(inputToken, UseCase.EXPANSION_BLOCKER_TOKEN);
	}

	/**
	 * Returns true, if {@code token} has the {@link UseCase#EXPANSION_BLOCKER_TOKEN} use case.
	 * If so, this token can simply be removed from the results of {@link #expandMacrosInTokenList}.
	 */
	/* package */ static boolean isBlockerToken(IToken token) {
		return (token instanceof PreprocessorInternalToken) && ((PreprocessorInternalToken) token).useCase == UseCase.EXPANSION_BLOCKER_TOKEN;
	}

	private PreprocessorTokenReplacement computeReplacementForCurrentToken(List<IToken> tokens, int currentIndex, List<IToken> sucessorTokens,
			FilePreprocessorContext fileContext, TokenDisablingContext tokenDisablingContext, IncludedFilesContext includedFilesContext) throws PreprocessorException {

		IToken iToken = tokens.get(currentIndex);
		Optional<MacroDefinition> macroDefinitionOpt = fileContext.findMacroDefinition(iToken, includedFilesContext);

		if(!macroDefinitionOpt.isPresent()) {
			// nothing to be done if there is no macro definition
			return null;
		}
		if(tokenDisablingContext.isPaintedBlue(iToken)) {
			// a painted blue token may not be replaced
			return null;
		}

		IToken currentTokenMustKeepValidityRange;
		if (tokenDisablingContext.isInCurrentStack(iToken)) {
			//create a new Token as per 6.10.3.4 of the C Standard, which may not be replaced
			currentTokenMustKeepValidityRange = iToken.newToken(iToken.getType(), iToken.getOffset(), iToken.getLineNumber(), iToken.getText(), iToken.getOriginId());
			expansionStepsLogger.logStatusMessage(tokens, "Painting blue: " + currentTokenMustKeepValidityRange.getText(), tokenDisablingContext);
			tokenDisablingContext.paintBlue(currentTokenMustKeepValidityRange);
			return new PreprocessorTokenReplacement(Collections.singletonList(currentTokenMustKeepValidityRange), currentIndex, currentIndex + 1, new PreprocessorUsageInformation());
		}

		if (macroDefinitionOpt.get().isFunctionMacro && currentIndex == tokens.size() - 1) {
			// a function-like macro name at the end of the tokens is only invoked if the successors start with "("
			if(!startsWith(sucessorTokens, LPAREN)) {
				return null;
			}
			// This call reads its argument list from the successor tokens. Clearing the stack
			// means no macro name is disabled while it expands, which is why expandMacro pops its
			// own name only if it is still on top.
			tokenDisablingContext.expandingMacroNameStack.clear();
		}

		expansionStepsLogger.incrementNestingDepth();
		PreprocessorTokenReplacement result = expandMacro(currentIndex, tokens, sucessorTokens, macroDefinitionOpt.get(), fileContext, tokenDisablingContext, includedFilesContext);
		expansionStepsLogger.decrementNestingDepth();
		return result;
	}

	/** Concatenates {@link ETokenType#IDENTIFIER} and {@link ETokenType#INTEGER_LITERAL} according to the C Standard and removes all {@link ETokenType#CONCATENATION} tokens */
	private static void concatenateTokensInPlace(List<IToken> macroContent) {
		for (int i = 0; i < macroContent.size(); i++) {
			if(!(i + 1 < macroContent.size() && macroContent.get(i + 1).getType() == CONCATENATION)) {
				continue;
			}
			IToken currentToken = macroContent.get(i);
			if (hasTypeAndText(macroContent.get(i), ILLEGAL_CHARACTER, "#") && i +2 < macroContent.size() && hasTypeAndText(macroContent.get(i + 2), ILLEGAL_CHARACTER, "#")) {
				// Match '# ## #' of Stringification as per C Standard 6.10.3.2.2
				macroContent.remove(i + 2);
				macroContent.remove(i + 1);
				// The result is an IDENTIFIER with text "##", so the final removal of
				// CONCATENATION tokens leaves it in place.
				macroContent.set(i, currentToken.newToken(IDENTIFIER, currentToken.getOffset(), currentToken.getLineNumber(), "##", currentToken.getOriginId()));
			} else if (!canConcatenateToken(macroContent.get(i)) || !(i +2 < macroContent.size())) {
				// a concatenation that cannot be performed is removed
				macroContent.remove(i + 1);
			} else if (macroContent.get(i + 2).getType() == CONCATENATION) {
				// deliberately leave a single ## in output for later concatenation
				macroContent.remove(i + 1);
				// With the surplus ## removed, the -1 and the loop increment revisit the same
				// token, e.g. a ## ## b becomes a ## b.
				i -= 1;
			} else {
				// concatenate the tokens at i and i + 2
				String concatenatedTokenText = macroContent.get(i).getText() + macroContent.get(i + 2).getText();

				// Remove the right operand first, so that index i + 1 still names the ##.
				macroContent.remove(i + 2);
				macroContent.remove(i + 1);

				// Scanning the joined text gives the proper token type, e.g. 1 ## 2 yields the
				// integer literal 12.
				List<IToken> scanned = CPreprocessingUtils.scanMacroContent(concatenatedTokenText, macroContent.get(i).getLanguage());
				// If the result after concatenation is exactly a token, that can be created by scanning, then use the scanned version:
				// Various syntactic tokens like "+" should have their dedicated pretty printing option.
				// If it is not a singular valid token, we retain the concatenated token as a generic IDENTIFIER.
				if (scanned.size() > 1 || scanned.get(0).getType() == CONCATENATION) {
					macroContent.set(i, currentToken.newToken(IDENTIFIER, currentToken.getOffset(), currentToken.getLineNumber(),	concatenatedTokenText, currentToken.getOriginId()));
				} else {
					macroContent.set(i, scanned.get(0));
				}
				// Revisit the merged token, so chains fold from left to right: a ## b ## c becomes
				// ab ## c, then abc.
				i -= 1;
			}
		}

		// Drops any ## that had no left operand, such as one at the start of the list.
		macroContent.removeIf(token -> token.getType() == CONCATENATION);
	}

	private static boolean canConcatenateToken(IToken concatenationStartToken) {
		return concatenationStartToken.getType() == IDENTIFIER || concatenationStartToken.getType() == INTEGER_LITERAL;
	}

	/** checks if {@code index} is valid for {@code tokens} and if the token at {@code index} matches both the {@code type} and {@code text}*/
	private static boolean hasTypeAndText(List<IToken> tokens, int index, ETokenType type, String text) {
		if(index < tokens.size()) {
			IToken token = tokens.get(index);
			return token.getType() == type && token.getText().equals(text);
		}
		return false;
	}

	/** Returns true, if {@code token} {@link IToken#getType()} and {@link IToken#getText()} match */
	private static boolean hasTypeAndText(IToken token, ETokenType type, String  text) {
		return token.getType() == type && token.getText().equals(text);
	}

	private static List<IToken> replaceParameterNamesWithArguments(List<IToken> macroContent, PairList<String, List<IToken>> originalArguments,
			PairList<String, List<IToken>> expandedArguments, MacroDefinition currentMacro) {
		final Map<String, List<IToken>> originalArgumentsMap = originalArguments.toMap();
		final Map<String, List<IToken>> expandedArgumentsMap = expandedArguments.toMap();
		List<IToken> result = new ArrayList<>();

		for (int i = 0; i < macroContent.size(); i++) {
			IToken macroToken = macroContent.get(i);
			// Only names that are keys of expandedArguments are substituted; every other token is
			// copied.
			if(!expandedArgumentsMap.containsKey(macroToken.getText())) {
				result.add(macroToken);
				continue;
			}
			if(currentMacro.hasVariadicParameter && previousTokenIs(i, macroContent, CONCATENATION) && previousTokenIs(i -1, macroContent, COMMA)
					&& CollectionUtils.getLast(currentMacro.parameterNames).equals(macroToken.getText()) && expandedArgumentsMap.get(macroToken.getText()).isEmpty()) {
				// an empty variadic argument after ", ##" drops both the comma and the ##
				result = result.subList(0,result.size() - 2);
			} else if (nextTokenTypeIsConcatenation(i, macroContent) || previousTokenIs(i, macroContent, CONCATENATION)) {
				// Operands of ## take the unexpanded argument, as in 6.10.3.1.
				var value = originalArgumentsMap.get(macroToken.getText());
				if (value.isEmpty()) {
					// An empty operand becomes a placeholder, so ## still sees a token here.
					result.add(generateEmptyMacroArgumentToken(macroToken));
				} else {
					result.addAll(value);
				}
			} else {
				result.addAll(expandedArgumentsMap.get(macroToken.getText()));
			}
		}
		return result;
	}

	private static boolean previousTokenIs(int currentIndex, List<IToken> tokens, ETokenType tokenType) {
		return currentIndex > 0 && tokens.get(currentIndex - 1).getType() == tokenType;
	}

	private static boolean nextTokenTypeIsConcatenation(int currentIndex, List<IToken> tokens) {
		return currentIndex + 1 < tokens.size() && tokens.get(currentIndex + 1).getType() == CONCATENATION;
	}

	/**
	 * Implements "stringification" of macro parameters according to C17, 6.10.3.2. I.e. the function
	 * modifies the {@code macroContent}
	 */
	private static void stringifyParametersInPlace(List<IToken> macroContent,
			PairList<String, List<IToken>> parameters) {
		List<String> parameterNames = parameters.getFirstList();
		for (int i = 0; i < macroContent.size(); i++) {
			IToken macroToken = macroContent.get(i);
			if (!MacroDefinition.isStringificationToken(macroToken, parameterNames)) {
				continue;
			}
			String stringifiedParameterName = StringUtils.stripPrefix(macroToken.getText(), "#").trim();
			Optional<Integer> index = parameters.indexOfFirst(stringifiedParameterName);
			if (index.isPresent()) {
				List<IToken> argumentTokens = parameters.getSecond(index.get());
				if (argumentTokens.isEmpty()) {
					// Empty arguments expand to an empty string
					macroContent.set(i, CPreprocessingUtils.scanMacroContent("\"\"", macroToken.getLanguage()).get(0));
					continue;
				}

				// Example: the argument tokens a + "b" give "a + \"b\"". Tokens are joined with
				// single spaces, so a+b and a + b stringify the same.
				String stringifiedValue = "\"" + stringifyArgumentTokens(argumentTokens) + "\"";
				macroContent.set(i, CPreprocessingUtils.scanMacroContent(stringifiedValue, macroToken.getLanguage()).get(0));
			}
		}
	}

	private static String stringifyArgumentTokens(List<IToken> argumentTokens) {
		List<String> stringifiedStrings = new ArrayList<>();
		for (int j = 0; j < argumentTokens.size(); j++) {
			IToken token= argumentTokens.get(j);
			if (isPragmaDirectiveToken(token)) {
				// Pragma directive tokens are skipped
				continue;
			}
			if (hasTypeAndText(token, ILLEGAL_CHARACTER, "\\")) {
				// only "\\" and "\n" are kept, any other backslash is dropped
				if (hasTypeAndText(argumentTokens, j + 1, ILLEGAL_CHARACTER, "\\")) {
					// Stringification handles "\\" as an escape sequence, so both chars are added to result
					stringifiedStrings.add("\\\\");
					j++;
					continue;
				}
				if(hasTypeAndText(argumentTokens, j + 1, IDENTIFIER, "n")) {
					// Stringification handles "\n" as an escape sequence, so both chars are added to result
					stringifiedStrings.add("\\n");
					j++;
					continue;
				}
				continue;
			}
			if (token.getType().isLiteral()) {
				// Inside literals, backslash and double quote are escaped, e.g. the literal "\n"
				// becomes \"\\n\".
				Map<String,String> escapeSequences = CollectionUtils.asMap(Pair.createPair("\\", "\\\\"), Pair.createPair("\"", "\\\""));
				stringifiedStrings.add(StringUtils.escapeChars(token.getText(), escapeSequences));
				continue;
			}
			stringifiedStrings.add(token.getText());
		}
		return StringUtils.concat(stringifiedStrings, " ");
	}

	/** Maps the parameter names of {@code macro} to the arguments found in {@code macroCallTokens} */
	private static PairList<String, List<IToken>> extractArgumentsFromCall(final MacroDefinition macro,
			final List<IToken> macroCallTokens) throws PreprocessorException {
		// split argument list
		List<IToken> argumentList = TokenStreamUtils.tokensBetweenWithNesting(macroCallTokens, LPAREN, RPAREN);
		List<List<IToken>> arguments = splitArgumentList(argumentList, macro);
		PairList<String, List<IToken>> mappedArguments = new PairList<>();
		if (!macro.hasVariadicParameter && arguments.size() > macro.parameterNames.size()) {
			// more arguments than parameters are only allowed for variadic macros
			throw new PreprocessorException("macro \"" + macro.macroName + "\" passed " + arguments.size()
					+ " arguments, but takes just " + macro.parameterNames.size());
		}

		for (int parameterIndex = 0; parameterIndex < macro.parameterNames.size(); parameterIndex++) {
			String parameterName = macro.parameterNames.get(parameterIndex);
			// a "..." parameter has to be the last parameter
			if (macro.hasVariadicParameter && parameterIndex == macro.parameterNames.size() - 1) {
				if (parameterIndex < arguments.size()) {
					List<IToken> argument = arguments.get(parameterIndex);
					mappedArguments.add(parameterName, argument);
				}
				else {
					mappedArguments.add(parameterName, Collections.emptyList());
				}
			}
			else {
				if (parameterIndex < arguments.size()) {
					List<IToken> argument = arguments.get(parameterIndex);
					mappedArguments.add(parameterName, argument);
				} else {
					// Example: a two-parameter macro called as M() gets one empty argument from
					// splitArgumentList and fails here with 1 given.
					throw new PreprocessorException("macro \"" + macro.macroName + "\" requires " + macro.parameterNames.size() + " arguments, but only " + arguments.size() + " given");
				}
			}

		}
		return mappedArguments;
	}

	/**
	 * Splits the given list based on {@link ETokenType#COMMA} tokens into values which are assigned to parameters.
	 * For variadic macros there are at most {@code macro.parameterNames.size()} values, the last one belonging to the
	 * variadic parameter.
	 *
	 * If the macro has parameters but no argument could be split off, a single empty list is returned: {@code
	 *     #define M(a) <replacement> M(@ empty @)}
	 *
	 * @param argumentList
	 * 		the tokens of the argument list
	 * @param macro
	 * 		the macro definition
	 * @return a {@code List<List<IToken>>} where each inner list contains all tokens for a single argument
	 */
	private static List<List<IToken>> splitArgumentList(List<IToken> argumentList, MacroDefinition macro) {
		List<List<IToken>> arguments = Collections.emptyList();
		if (!macro.parameterNames.isEmpty()) {
			if (macro.hasVariadicParameter) {
				// Limiting the split to the parameter count keeps the commas of the variadic tail
				// inside the last argument: with two parameters, M(1, 2, 3) gives [1] and [2 , 3].
				arguments = TokenStreamUtils.splitWithNesting(argumentList, EnumSet.of(ETokenType.COMMA), Collections.singletonList(LPAREN), Collections.singletonList(RPAREN), macro.parameterNames.size());
			} else {
				arguments = TokenStreamUtils.splitWithNesting(argumentList, ETokenType.COMMA, LPAREN, RPAREN);
			}
		}
		if (arguments.isEmpty() && !macro.parameterNames.isEmpty()) {
			// if there is a Parameter, but no arguments are split, then there is at least an empty paramter value:
			// e.g. foo(X) => `#define foo(X)` foo(@ empty @)
			arguments = Collections.singletonList(Collections.emptyList());
		}
		return arguments;
	}

	/**
	 * Computes the tokens of a macro call whose name is at {@code firstTokenIndex}.
	 *
	 * For object-like macros this is only the macro name. For function-like macros it is the name and the
	 * parenthesized argument list, which may extend into {@code sucessorTokens}. If no complete argument list is
	 * found or the arguments contain an {@code #if} directive, only the macro name is returned.
	 *
	 * @param firstTokenIndex
	 *      index of the name of the top level macro invocation in the file
	 * @param fileTokens
	 * 		the tokens in the file surrounding the invocation of the macro
	 * @param isFunctionLike
	 * 		true, if the macro is function-like according to 6.10#3
	 * @param sucessorTokens
	 * 		the tokens following {@code fileTokens}
	 * @return the tokens of the macro call
	 */
	private static ArrayList<IToken> determineMacroCallTokens(int firstTokenIndex, List<IToken> fileTokens, boolean isFunctionLike, List<IToken> sucessorTokens) {
		if (!isFunctionLike) {
			return new ArrayList<>(Collections.singletonList(fileTokens.get(firstTokenIndex)));
		}
		ArrayList<IToken> functionCallTokens = determineFunctionMacroCallTokens(firstTokenIndex, fileTokens);
		// An empty result means an unmatched "(", and a single token means no "(" after the name.
		// In both cases the search is repeated with the successors appended; the name index stays
		// valid because fileTokens come first.
		if((functionCallTokens.isEmpty() || functionCallTokens.size() == 1) && !sucessorTokens.isEmpty()) {
			List<IToken> sucessorFileTokens = new ArrayList<>();
			sucessorFileTokens.addAll(fileTokens);
			sucessorFileTokens.addAll(sucessorTokens);
			functionCallTokens = determineFunctionMacroCallTokens(firstTokenIndex, sucessorFileTokens);
			if (functionCallTokens.isEmpty()) {
				return new ArrayList<>(Collections.singletonList(fileTokens.get(firstTokenIndex)));
			}
		}
		// Falling back to the name alone makes expandMacro leave a function-like invocation
		// unexpanded.
		if(functionCallTokens.stream().anyMatch(IfDirectivePreprocessor::isIfDirective)) {
			LOGGER.warn("Found #if directive in macro arguments. We don't implement this GCC extension.");
			return new ArrayList<>(Collections.singletonList(fileTokens.get(firstTokenIndex)));

		}
		return functionCallTokens;
	}

	/** Returns an ArrayList from Tokens of a macro invocation where {@code fileTokens[firstTokenIndex]} is the name and the next tokens starting with {@link ETokenType#LPAREN} are the argument list */
	private static ArrayList<IToken> determineFunctionMacroCallTokens(int firstTokenIndex, List<IToken> fileTokens) {
		// the macro name has to be followed directly by "("; the matching ")" ends the call, otherwise an empty list is returned
		if(fileTokens.size() >= firstTokenIndex + 1 && hasTokenTypeSequence(fileTokens, firstTokenIndex + 1, LPAREN)) {
			// The search starts after the "(" and returns -1 if it is never closed.
			int argumentScanIndex = findMatchingClosingToken(fileTokens, firstTokenIndex + 2, LPAREN, RPAREN);
			if (argumentScanIndex == -1) {
				return new ArrayList<>();
			}
			// The call runs from the name through the matching ")", inclusive.
			return new ArrayList<>(fileTokens.subList(firstTokenIndex, argumentScanIndex + 1));
		}
		return new ArrayList<>(Collections.singletonList(fileTokens.get(firstTokenIndex)));
	}

}
