package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.IdentityHashSet;
import org.conqat.lib.commons.collections.ListMap;

/**
 * Identifies calls to methods which may return null whose return value is
 * dereferenced.
 */
@Check(id = "cqse-return-value-null-dereference", languages = {
		ELanguage.JAVA }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ReturnValueNullDereferenceCheck extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methodEntities = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);
		/*
		 * 1. Determine methods which may return null. 
		 * 2. Propagate the property to callers  
		 * 3. For each method call, determine the receiver node and check the call's
		 * context.
		 */

		Set<ShallowEntity> methodsReturningNull = new IdentityHashSet<>();

		for (ShallowEntity method : methodEntities) {
			if (isMethodReturningNull(method)) {
				methodsReturningNull.add(method);
			}
		}

		ListMap<String, ShallowEntity> reverseCallReturnRelations = getReverseCallReturnRelations(methodEntities);

		// Worklist for a fixed point: a method that returns the result of a null-returning method
		// may itself return null.
		Deque<ShallowEntity> nullReturningMethodsToBePropagated = new ArrayDeque<>(methodsReturningNull);
		while (!nullReturningMethodsToBePropagated.isEmpty()) {
			ShallowEntity method = nullReturningMethodsToBePropagated.pollFirst();

			for (ShallowEntity newMethodReturningNull : reverseCallReturnRelations.getCollectionOrElse(
					method.getName(),
					Collections.emptyList())) {
				// add returns false for methods already known, so each method is queued at most
				// once, and recursive or mutually calling methods still terminate.
				if (methodsReturningNull.add(newMethodReturningNull)) {
					nullReturningMethodsToBePropagated.addLast(newMethodReturningNull);
				}
			}
		}

		for (ShallowEntity method : methodEntities) {
			analyzeCallsInMethod(method,
					methodsReturningNull.stream().map(ShallowEntity::getName).collect(Collectors.toSet()));
		}
	}

	/** Identifies whether the given method contains a {@code return null;} statement. */
	private static boolean isMethodReturningNull(ShallowEntity method) {
		List<ShallowEntity> returnStatements = new ArrayList<>();
		ShallowEntity.traverse(List.of(method), new ShallowEntityTraversalUtils.ShallowEntityVisitorBase() {
			@Override
			public boolean visit(ShallowEntity entity) {
				// Only statements directly in this method are collected.
				if (entity.getType() == EShallowEntityType.STATEMENT && "return".equals(entity.getName())) {
					returnStatements.add(entity);
				}

				// don't follow lambdas and nested types
				return entity.getType() != EShallowEntityType.TYPE && !ShallowParsingUtils.isLambdaMethod(
						entity);
			}
		});

		for (ShallowEntity returnStatement : returnStatements) {
			// Only a literal "return null;" counts; "return x == null ? null : x;" does not.
			if (TokenStreamUtils.containsSequence(returnStatement.ownStartTokens(), ETokenType.RETURN, ETokenType.NULL_LITERAL,
					ETokenType.SEMICOLON)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Creates a map from callee to caller methods only including relations where a
	 * call's returnvalue is returned from the caller.
	 */
	private static ListMap<String, ShallowEntity> getReverseCallReturnRelations(List<ShallowEntity> methodEntities) {
		ListMap<String, ShallowEntity> reverseCallRelation = new ListMap<>();
		Set<String> methodNames = new HashSet<>(CollectionUtils.map(methodEntities, ShallowEntity::getName));

		for (ShallowEntity method : methodEntities) {
			List<IToken> tokens = method.includedTokens();
			for (int expressionStartIndex : TokenStreamUtils.findAll(tokens, ETokenType.RETURN)) {
				// Only "return name(...)" qualifies; "return obj.name(...)" has no identifier
				// directly after "return" and is ignored.
				if (!TokenStreamUtils.hasTokenTypeSequence(tokens, expressionStartIndex, ETokenType.RETURN, ETokenType.IDENTIFIER,
						ETokenType.LPAREN)) {
					continue;
				}

				// The call must end the statement with ";", so "return foo().bar();" does not pass
				// the property on.
				int closingParenthesisIndex = findCallClosingParenthesesIfContinuesWith(methodNames,
						ETokenType.SEMICOLON, tokens, expressionStartIndex + 1);
				if (closingParenthesisIndex == -1) {
					continue;
				}

				// Keyed by the callee's name, since calls carry no resolved target; only methods
				// of this file can be callees.
				reverseCallRelation.add(tokens.get(expressionStartIndex + 1).getText(), method);
			}
		}
		return reverseCallRelation;
	}

	/**
	 * Checks if the given method has calls to the given methods returning null whose
	 * result is dereferenced.
	 */
	private void analyzeCallsInMethod(ShallowEntity method, Set<String> methodsReturningNull) {
		List<IToken> tokens = method.includedTokens();
		// Candidate expression starts are the tokens right after {, }, (, ; or ,. A call after "="
		// or "return" is not a candidate.
		List<Integer> expressionStartIndices = CollectionUtils.map(TokenStreamUtils.findAll(tokens, ITokenMatcher.anyOfType(ETokenType.RBRACE, ETokenType.LBRACE,
				ETokenType.LPAREN, ETokenType.SEMICOLON, ETokenType.COMMA)), i -> i + 1);
		// Drops the start past the end that a trailing delimiter would produce.
		expressionStartIndices = CollectionUtils.filter(expressionStartIndices, index -> index < tokens.size());

		for (int expressionStartIndex : expressionStartIndices) {
			// Only a call followed directly by "." counts as a dereference: "foo().bar()" is
			// reported, while "foo();" and "x = foo();" are not.
			int closingParenIndex = findCallClosingParenthesesIfContinuesWith(methodsReturningNull, ETokenType.DOT,
					tokens, expressionStartIndex);
			if (closingParenIndex == -1) {
				continue;
			}

			// The location spans from the method name up to and including the "." after the call.
			buildFinding("Called method " + tokens.get(expressionStartIndex).getText() + " can return null",
					buildLocation().betweenTokens(tokens.get(expressionStartIndex),
							tokens.get(closingParenIndex + 1)))
									.createAndStore();
		}
	}

	/**
	 * Finds a method call at the specified position with the format
	 * [identifier] <code>(</code> ... <code>)</code> [continuingTokenType] and
	 * matches the method identifier with the given target methods.
	 * 
	 * @param targetMethods       names of the target methods
	 * @param continuingTokenType type of the token that follows the method call
	 * @param tokens              list of tokens to be searched
	 * @param startIndex          start index to be searched
	 * @return index of the closing parenthesis or -1 if no encounter was found
	 */
	private static int findCallClosingParenthesesIfContinuesWith(Set<String> targetMethods,
			ETokenType continuingTokenType, List<IToken> tokens, int startIndex) {
		if (!TokenStreamUtils.hasTokenTypeSequence(tokens, startIndex, ETokenType.IDENTIFIER, ETokenType.LPAREN)
				|| !targetMethods.contains(tokens.get(startIndex).getText())) {
			return -1;
		}

		// TODO: method calls on this (i.e. this "." will be missed!)
		int closingParenIndex = TokenStreamUtils.findFirstTopLevel(tokens.subList(startIndex + 2, tokens.size()), ETokenType.RPAREN,
				Collections.singletonList(ETokenType.LPAREN), Collections.singletonList(ETokenType.RPAREN));

		if (closingParenIndex == -1) {
			return -1;
		}
		closingParenIndex += startIndex + 2;

		// The caller picks the follow-up token: "." for a dereference, ";" for a returned call.
		if (tokens.get(closingParenIndex + 1).getType() != continuingTokenType) {
			return -1;
		}
		return closingParenIndex;
	}
}
