/*
 * Reports one-argument `addAll` calls on common list types whose argument is the same token chain
 * as the receiver, such as `list.addAll(list)`. For each matched call, `execute` finds the
 * method-name token by offset in the statement's tokens. `checkOperands` then uses
 * `callerSequenceEqualsParameters` and `getFirstIndexOfCallerSequence` to compare the identifier
 * and dot chain before `.addAll` with the tokens after `(`.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.JavaAnalysisUtils;
import eu.galriro.check.framework.util.JavaMethodCallMatcher;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.collections.UnmodifiableList;
import org.conqat.lib.commons.markup.MarkupUtils;

/**
 * Reports calls of the form list.addAll(list), where a list adds all of its own
 * elements to itself.
 * 
 */
@Check(id = "cqse-avoid-list-adding-itself", languages = {
		ELanguage.JAVA }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION })
public class AvoidListAddingItselfCheck extends CheckImplementationBase {

	private static final JavaMethodCallMatcher LIST_ADD_ALL_CALLS_MATCHERS = JavaMethodCallMatcher.create()
			.onTypes(JavaAnalysisUtils.COMMON_LIST_IMPLEMENTATIONS).withTargetMethodNames("addAll").withParameterCount(1);

	@Override
	public void execute() throws CheckException {
		JavaImportSensitiveTypeResolver typeResolver = new JavaImportSensitiveTypeResolver(
				context.getRootEntity(getCodeViewOption()));
		for (JavaMethodCallMatcher.MethodCall method : LIST_ADD_ALL_CALLS_MATCHERS.find(context, typeResolver)) {

			UnmodifiableList<IToken> statementTokens = method.entity().ownStartTokens();
			// The matched call only gives a token; its offset is turned into an index within the
			// statement tokens so that neighbouring tokens can be inspected.
			int addOperatorIndex = TokenStreamUtils.indexOfByOffset(statementTokens, method.token().getOffset());
			checkOperands(statementTokens, addOperatorIndex);
		}
	}

	/**
	 * Checks if the caller equals a parameter if so a finding is created.
	 */
	private void checkOperands(List<IToken> tokens, int addOperatorIndex) {
		// Skips the `(` after `addAll` to reach the first argument token.
		int firstParameterIndex = addOperatorIndex + 2;
		if (!callerSequenceEqualsParameters(tokens, addOperatorIndex, firstParameterIndex)) {
			return;
		}
		
		// Two tokens before `addAll`, past the dot, is the last token of the receiver chain; the
		// finding is placed on it, e.g. `items` in `this.items.addAll(...)`.
		int firstOperandIndex = addOperatorIndex - 2;
		// both the operand and the parameter must lie within the statement tokens
		if(!(firstOperandIndex >= 0 && tokens.size() >= firstParameterIndex + 1)) {
			return;
		}
		
		IToken firstOperand = tokens.get(firstOperandIndex);
		buildFinding("Adding list type object " + MarkupUtils.formatAsSourceCode(firstOperand.getText()) + " to itself is not recommended.",
				buildLocation().forToken(firstOperand)).createAndStore();
	}

	/**
	 * Checks if the token sequences from the caller matches the one from the
	 * parameter.
	 */
	private static boolean callerSequenceEqualsParameters(List<IToken> tokens, int addOperatorIndex,
			int firstParameterIndex) {
		// Trace for `list.addAll(list);` with tokens `list . addAll ( list ) ;`: addAll is at 2
		// and the caller starts at 0, so the caller is `[list]`. It matches the token at 4, and
		// token 5 is `)`, so the result is true.
		int firstIndexOfCallerSequence = getFirstIndexOfCallerSequence(tokens, addOperatorIndex);

		// check if we reached the beginning of the method call
		if (firstIndexOfCallerSequence == addOperatorIndex - 1
				&& !tokens.get(firstIndexOfCallerSequence).getType().equals(ETokenType.IDENTIFIER)) {
			return false;
		}

		List<IToken> callingSequence = tokens.subList(firstIndexOfCallerSequence, addOperatorIndex - 1);
		for (int i = 0; i < callingSequence.size(); i++) {
			if (!callingSequence.get(i).getText().equals(tokens.get(firstParameterIndex + i).getText())) {
				return false;
			}
		}
		int parameterEndIndex = firstParameterIndex + callingSequence.size();
		// Requiring `)` right after the copied chain makes `list.addAll(list.subList(0, 1))`
		// return false even though its first token matches.
		return parameterEndIndex < tokens.size() && tokens.get(parameterEndIndex).getType() == ETokenType.RPAREN;
	}

	/**
	 * Returns the index of the first token of the caller.
	 */
	private static int getFirstIndexOfCallerSequence(List<IToken> tokens, int addOperatorIndex) {
		Set<ETokenType> delimiter = new HashSet<>(Arrays.asList(ETokenType.IDENTIFIER, ETokenType.DOT));
		// Walks back from the dot before `addAll` while tokens are identifiers or dots, and
		// returns the index after the first other token. The loop never examines index 0 and
		// returns 0 if it reaches it.
		for (int i = addOperatorIndex - 1; i > 0; i--) {
			if (!delimiter.contains(tokens.get(i).getType())) {
				return i + 1;
			}
		}

		return 0;
	}
}
