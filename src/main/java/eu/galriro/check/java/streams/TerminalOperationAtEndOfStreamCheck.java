/*
 * Flags Java statements whose stream pipeline lacks a single terminal operation at its end, using
 * token patterns rather than type information. execute hands every statement entity to
 * processEntity, which flattens the statement's own tokens, locates stream starts, then finds
 * terminal calls from the first recorded start onward. It reports the statement's first line if a
 * call is chained after a terminal call or the start and terminal counts differ, if there is no
 * terminal call outside an exempt lambda or AssertJ context, or if a terminal call's parentheses
 * do not close.
 */
package eu.galriro.check.java.streams;

import com.google.common.collect.Sets;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Make sure a Java Stream has exactly one terminal operation at the end. 
 */
@Check(id = "cqse-terminal-operation-at-end-of-stream", languages= ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class TerminalOperationAtEndOfStreamCheck extends CheckImplementationBase {
	private static final String FINDING_MESSAGE = "A Java Stream should have exactly one terminal operation at the end";
	
	private static final Set<String> STREAM_START_TOKENS = Sets.newHashSet("stream", "parallelStream");
	private static final Set<String> STATIC_STREAM_START_TOKENS = Sets.newHashSet("Stream", "IntStream", "LongStream", "DoubleStream");
	/**
	 * Names count as terminal only when written as .name( so a variable or field with the same
	 * name is not matched.
	 */
	private static final Set<String> TERMINAL_OPERATION_TOKENS = Sets.newHashSet("allMatch", "anyMatch", "noneMatch", "collect", "count", "forEach", "min", "max", "reduce", "toArray", "reduce", "forEachOrdered", "findFirst", "sum", "findAny", "contains", "summaryStatistics", "toString");
	
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			processEntity(statement);
		}
	}
	
	private void processEntity(ShallowEntity entity) throws CheckException {
		// ownTokens yields groups of tokens; flattening them gives one index space that all helper
		// methods below share.
		List<IToken> tokens = entity.ownTokens().stream().flatMap(Collection::stream).collect(Collectors.toList());
		
		List<Integer> startOperationIndexes = findStartingOperations(tokens);
		if (startOperationIndexes.isEmpty()) {
			return;
		}

		// Terminal calls before this index are ignored; it is the first entry of the start list,
		// which holds instance starts before static ones.
		int offset = startOperationIndexes.get(0);
		List<Integer> terminalOperationIndexes = findTerminalOperationIndexes(tokens, offset);

		if (hasMultipleTerminalOperations(tokens, startOperationIndexes, terminalOperationIndexes) ||
				hasNoTerminalOperation(entity, terminalOperationIndexes)
				|| !streamsEndWithTerminalOperation(tokens, terminalOperationIndexes)) {
			buildFinding(FINDING_MESSAGE, buildLocation().forEntityFirstLine(entity)).createAndStore();
		}
	}
	
	private static List<Integer> findStartingOperations(List<IToken> tokens) {
		List<Integer> streamStarts = new ArrayList<Integer>();
		List<Integer> streamStartMatches = TokenStreamTextUtils.findAll(tokens, STREAM_START_TOKENS, 0, tokens.size());
		for (int match : streamStartMatches) {
			// Index 0 has no token before it for a dot, and a match in the last two tokens has no
			// room for the parenthesis, so both are skipped before neighbouring tokens are read.
			// For list.stream() the match at 2 sees DOT, IDENTIFIER, LPAREN at 1 to 3.
			if (match <= 0 || match >= tokens.size() - 2) {
				continue;
			}
			
			// check if matching token is preceded by dot
			if (TokenStreamUtils.containsSequence(tokens, match - 1, match + 2, ETokenType.DOT, ETokenType.IDENTIFIER, ETokenType.LPAREN)) {
				streamStarts.add(match);
			}
		}

		streamStartMatches = TokenStreamTextUtils.findAll(tokens, STATIC_STREAM_START_TOKENS, 0, tokens.size());
		for (int match : streamStartMatches) {
			if (match >= tokens.size() - 2) {
				continue;
			}
			// check if matching token is followed by dot -> static stream operation
			if (TokenStreamUtils.containsSequence(tokens, match, match + 2, ETokenType.IDENTIFIER, ETokenType.DOT)) {
				streamStarts.add(match);
			}
		}
		return streamStarts;
	}
	
	private static List<Integer> findTerminalOperationIndexes(List<IToken> tokens, int startOffset) {
		List<Integer> matchedIndices = TokenStreamTextUtils.findAll(tokens, TERMINAL_OPERATION_TOKENS,
				startOffset, tokens.size());
		List<Integer> terminalOperationIndexes = new ArrayList<Integer>();
		for (int index : matchedIndices) {
			// The bounds check keeps index - 1 and index + 1 inside the list before the
			// surrounding DOT and LPAREN are tested.
			if (index > 0 && index < tokens.size() - 1 && tokens.get(index + 1).getType() == ETokenType.LPAREN
					&& tokens.get(index - 1).getType() == ETokenType.DOT) {
				terminalOperationIndexes.add(index);
			}
		}
		return terminalOperationIndexes;
	}
	
	/** Returns whether the given tokens have multiple terminal operation */
	private static boolean hasMultipleTerminalOperations(List<IToken> tokens, List<Integer> startOperationIndexes,
			List<Integer> terminalOperationIndexes) {
		if (terminalOperationIndexes.size() < 2) {
			return false;
		}
		for (int terminalOperationIndex : terminalOperationIndexes) {
			// Starting at index + 2 begins the search just past this call's opening parenthesis,
			// so the closing parenthesis found belongs to this call. In
			// s.stream().count().toString() both count and toString are terminal, and the dot
			// after count() makes this return true.
			int closingParentheses = TokenStreamUtils.findMatchingClosingToken(tokens, terminalOperationIndex + 2, ETokenType.LPAREN,
					ETokenType.RPAREN);
			if (closingParentheses != -1 && closingParentheses + 1 < tokens.size()
					&& tokens.get(closingParentheses + 1).getType() == ETokenType.DOT) {
				return true;
			}
		}

		// Without chaining, each start needs its own terminal call: two pipelines in one statement
		// with two terminal calls pass, while one start with two separate terminal calls fails.
		return startOperationIndexes.size() != terminalOperationIndexes.size();
	}
	
	/** Returns whether the given statement doesn't have a terminal operation */
	private static boolean hasNoTerminalOperation(ShallowEntity entity, List<Integer> terminalOperationIndexes) {
		if (!terminalOperationIndexes.isEmpty()) {
			return false;
		}

		// The walk begins at the statement itself and ends at the first enclosing method or type,
		// so only a lambda or AssertJ call between the statement and that boundary exempts it. A
		// lambda method is tested for the return case before the method check ends the walk.
		ShallowEntity currentEntity = entity;
		// travel up the hierarchy to check for possible lambda expressions
		while (currentEntity.getParent() != null) {
			// streams inside lambda expressions in return statements are allowed to not
			// have a terminal operation
			if (isReturnInLambda(entity, currentEntity) || isLambdaExpression(currentEntity)
					|| isAssertJOperation(currentEntity)) {
				return false;
			}

			if (currentEntity.getType() == EShallowEntityType.METHOD
					|| currentEntity.getType() == EShallowEntityType.TYPE) {
				return true;
			}

			currentEntity = currentEntity.getParent();
		}

		return true;
	}
	
	private static boolean isReturnInLambda(ShallowEntity entity, ShallowEntity currentEntity) {
		// The name test uses the original statement, not the ancestor being visited, so this holds
		// only when the flagged statement is itself a return and the ancestor is a lambda method.
		return currentEntity.getType() == EShallowEntityType.METHOD && currentEntity.getSubtype().equals("lambda") && "return".equals(entity.getName());
	}
	
	private static boolean isLambdaExpression(ShallowEntity currentEntity) {
		return currentEntity.getSubtype().equals("lambda expression");
	}
	
	/** Returns true if for instance `assertThat(Stream.of(2,3)).(...)` */
	private static boolean isAssertJOperation(ShallowEntity currentEntity) {
		if (!currentEntity.hasChildren()) {
			return false;
		}

		// Only tokens before the first child are searched, i.e. the entity's own opening part, so
		// an assertThat inside a nested child does not count for this ancestor.
		return TokenStreamTextUtils.findFirst(currentEntity.includedTokens(), 0,
				currentEntity.getChildren().get(0).getRelativeStartTokenIndex(), "assertThat") != -1;
	}

	private static boolean streamsEndWithTerminalOperation(List<IToken> tokens, List<Integer> terminalOperationIndexes) {
		boolean result = true;
		for (int terminalOperationIndex : terminalOperationIndexes) {
			int closingParentheses = TokenStreamUtils.findMatchingClosingToken(tokens, terminalOperationIndex + 2, ETokenType.LPAREN,
					ETokenType.RPAREN);
			// A closing parenthesis returned by the search lies within the list, so each step in
			// effect requires that the call's parentheses close within the statement; with no
			// terminal calls the result stays true.
			result &= (closingParentheses != -1 && tokens.size() > closingParentheses);
		}
		return result;
	}
}
