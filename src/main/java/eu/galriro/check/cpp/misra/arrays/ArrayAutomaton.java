/*
 * Walks the tokens of an array initializer once, maps each value to a flat element offset and
 * counts how often each element gets initialized. Callers can then ask whether the array is fully
 * initialized, whether any element is set twice, and which tokens stand where a nested brace was
 * expected. parse feeds tokens in order to handleToken. handleToken first diverts
 * aggregate-initializer and function-call argument tokens into their own depth counters, and
 * otherwise dispatches by token class to the delimiter, operator and value handlers. These
 * handlers share mutable state: the current offset, the brace nesting depth, the designator index
 * cache and flags about the previous token. The query methods only make sense on an automaton
 * returned by parse.
 */
package eu.galriro.check.cpp.misra.arrays;

import eu.galriro.check.cpp.CppIntegerLiteralParser;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Finite-state-automaton that parses the initialization of arrays.
 */
class ArrayAutomaton {

	/**
	 * Anchored to both ends, so it matches only a whole row such as "{ 5 }" or "{ 5 , }". A row
	 * like this is exempt from row padding and, when the literal is zero, fills its whole row.
	 */
	private static final TokenPattern SIMPLE_INITIALIZATION_PATTERN = new TokenPattern().beginningOfStream()
			.sequence(ETokenType.LBRACE, ETokenType.INTEGER_LITERAL).optional(ETokenType.COMMA).sequence(ETokenType.RBRACE)
			.endOfStream();

	private static final TokenPattern SIMPLE_NULLPTR_INITIALIZATION_PATTERN = new TokenPattern().beginningOfStream()
			.sequence(ETokenType.LBRACE, ETokenType.NULLPTR).optional(ETokenType.COMMA).sequence(ETokenType.RBRACE)
			.endOfStream();

	private static final TokenPattern SIMPLE_IDENTIFIER_INITIALIZATION_PATTERN = new TokenPattern().beginningOfStream()
			.sequence(ETokenType.LBRACE, ETokenType.IDENTIFIER).optional(ETokenType.COMMA).sequence(ETokenType.RBRACE)
			.endOfStream();

	/**
	 * Token types that may open a new row. Any other token where a row is expected is recorded as
	 * a compound finding.
	 */
	private static final EnumSet<ETokenType> COMPOUND_TOKEN_TYPES = EnumSet.of(ETokenType.LBRACE,
			ETokenType.STRING_LITERAL, ETokenType.LBRACK);

	/**
	 * For these element types, a brace nested deeper than the array dimensions opens a single
	 * element rather than a row.
	 */
	private static final EnumSet<EArrayType> COMPOUND_ARRAY_TYPES = EnumSet.of(EArrayType.STRUCT, EArrayType.UNKNOWN);

	private final ArrayAutomatonContext arrayAutomatonContext;
	/**
	 * One slot per flat offset, sized by the context's capacity; a null slot has not been counted
	 * as initialized.
	 */
	private final ArrayElement[] elements;

	/**
	 * Tokens seen since the last brace that opened an array row, starting with that brace,
	 * including the current token.
	 */
	private List<IToken> compoundTokens = new ArrayList<>();
	private final List<IToken> tokensToCreateCompoundFindingsFor = new ArrayList<>();
	/**
	 * Indexes collected from the brackets of a designator, converted to an offset when '=' is
	 * reached.
	 */
	private List<Integer> designationCache = new ArrayList<>();
	/**
	 * Gives each identifier used as a designator an index in order of first appearance, e.g. [B]
	 * then [A] yields B=0 and A=1.
	 */
	protected Map<String, Integer> arrayOffsetAliasEnumNames = new HashMap<>();

	/**
	 * Count of currently open braces that are treated as array or element braces, compared against
	 * the context's dimensionality.
	 */
	private int nestingDepth;
	private int aggregateInitializationNestingDepth = 0;
	private int functionCallDepth = 0;
	private int offset;
	private boolean designatedInitializer = false;
	private boolean designated = false;
	/**
	 * True until the first token of the current element is counted, so a multi-token value such as
	 * "x + 1" is counted once; reset by a comma or '['.
	 */
	private boolean arrayElementIsValue = true;
	private boolean compoundExpected = false;
	private boolean previousParsedTokenWasComma = false;
	private boolean previousParsedTokenWasLbrace = false;
	private boolean previousParsedTokenWasIdentifier = false;
	private boolean insideAggregateInitialization = false;
	private boolean containsAggregateInitializationAtLeastOnce = false;
	private boolean isInsideArrayIndex = false;
	private boolean isInsideFunctionCallArguments = false;

	private ArrayAutomaton(ArrayAutomatonContext arrayAutomatonContext) {
		this.arrayAutomatonContext = arrayAutomatonContext;
		this.elements = new ArrayElement[arrayAutomatonContext.getCapacity()];
	}

	/**
	 * Creates the automaton and parses the array initialization tokens. After parsing has been
	 * performed the state of the {@link ArrayAutomaton} object can be used to create findings.
	 *
	 * @param arrayAutomatonContext The context of the array initialization.
	 * 
	 * @return The parsed {@link ArrayAutomaton} or an empty {@link Optional} if parsing was not successful (fail-fast logic)
	 */
	static Optional<ArrayAutomaton> parse(ArrayAutomatonContext arrayAutomatonContext) {
		ArrayAutomaton automaton = new ArrayAutomaton(arrayAutomatonContext);
		// Fail-fast: the first token that cannot be placed, e.g. one beyond the capacity, discards
		// the whole parse.
		for (IToken token : arrayAutomatonContext.getInitializationTokens()) {
			if (!automaton.handleToken(token)) {
				return Optional.empty();
			}
		}
		return Optional.of(automaton);
	}

	private boolean handleToken(IToken token) {
		// Tokens of an aggregate initializer or of call arguments are not added to compoundTokens
		// and do not update the previous-token flags.
		checkForAggregateInitializationStart(token);

		if (insideAggregateInitialization) {
			return handleAggregateInitialization(token);
		}

		checkForFunctionCallStart(token);

		if (isInsideFunctionCallArguments) {
			return handleFunctionCall(token);
		}

		// Must run before the token is recorded, so that a comma directly before '}' gives back
		// the offset it advanced.
		checkTrailingComma(token);

		compoundTokens.add(token);

		// compoundExpected was set by the previous comma or designator when the offset moved into
		// another row.
		if (compoundExpected && !COMPOUND_TOKEN_TYPES.contains(token.getType())) {
			addCompoundFinding(token);
		}
		compoundExpected = false;

		boolean valid = true;

		switch (token.getType().getTokenClass()) {
		case DELIMITER:
			valid = handleDelimiter(token);
			break;

		case OPERATOR:
			handleOperator(token);
			break;

		default:
			valid = handleNonDelimiter(token);
		}

		// These flags describe only this token and are read by the next call's start checks.
		previousParsedTokenWasComma = token.getType() == ETokenType.COMMA;
		previousParsedTokenWasLbrace = token.getType() == ETokenType.LBRACE;
		previousParsedTokenWasIdentifier = token.getType() == ETokenType.IDENTIFIER;
		
		return valid;
	}

	private void checkForAggregateInitializationStart(IToken token) {
		// Detect the start of an aggregate initializer:
		// We are inside an aggregate initialization if we find a dot directly after a left
		// brace.
		if (previousParsedTokenWasLbrace && token.getType() == ETokenType.DOT && !insideAggregateInitialization) {
			insideAggregateInitialization = true;
			aggregateInitializationNestingDepth = 1;
			// Revert the nesting depth increment that the opening left brace of the aggregate
			// initialization applied to the nestingDepth variable. This is necessary, as we do not
			// treat the opening left brace of an aggregate initialization as a curly brace used for
			// array initialization.
			nestingDepth--;
		}
	}

	private void checkForFunctionCallStart(IToken token) {
		// Detect the start of the argument-block of a function-call
		if (previousParsedTokenWasIdentifier && token.getType() == ETokenType.LPAREN) {
			isInsideFunctionCallArguments = true;
		}
	}

	private boolean handleFunctionCall(IToken token) {
		switch (token.getType()) {
		case LPAREN:
			functionCallDepth++;
			break;

		case RPAREN:
			functionCallDepth--;
			if (functionCallDepth == 0) {
				isInsideFunctionCallArguments = false;
			}
			break;

		default:
			break;
		}
		
		return true;
	}

	private boolean isInStructInitialization() {
		// For example, with int a[2][3] the dimensionality is 2, so a nesting depth of 3 means the
		// braces of a struct element are open.
		return nestingDepth > arrayAutomatonContext.dimensionality();
	}

	private boolean handleAggregateInitialization(IToken token) {
		// Every token up to the matching '}' is accepted unchecked; the flag later disables row
		// padding for the whole initializer.
		containsAggregateInitializationAtLeastOnce = true;
		switch (token.getType()) {
		case LBRACE:
			aggregateInitializationNestingDepth++;
			break;

		case RBRACE:
			aggregateInitializationNestingDepth--;
			if (aggregateInitializationNestingDepth == 0) {
				insideAggregateInitialization = false;
			}
			break;

		default:
			break;
		}

		return true;
	}

	private boolean handleDelimiter(IToken token) {
		
		boolean valid = true;
		
		switch (token.getType()) {
		case LBRACE:
			// A brace within the array dimensions opens a row, so the row's token list starts
			// over.
			if (nestingDepth < arrayAutomatonContext.dimensionality()) {
				resetCompoundTokens(token);
			}
			// a brace beyond the array dimensions opens an element of a compound type
			else if (COMPOUND_ARRAY_TYPES.contains(arrayAutomatonContext.getType())) {
				valid = handleElement();
			}
			nestingDepth++;
			break;

		case RBRACE:
			// Padding must happen before the depth decrement, because it reads the size of the
			// dimension being closed.
			fillLastCompoundWithEmptyElementsIfNeeded();
			// Handle the closing brace of an element of a compound type
			if (COMPOUND_ARRAY_TYPES.contains(arrayAutomatonContext.getType())
					&& nestingDepth > arrayAutomatonContext.dimensionality()) {
				valid = handleElement();
			} else {
				// Handles rows such as {0}, {NULL} or {nullptr}, which initialize their whole row.
				valid = checkCompoundTokens();
			}
			
			nestingDepth--;
			break;

		case LBRACK:
			// this is an array index following an identifier
			if (previousParsedTokenWasIdentifier) {
				isInsideArrayIndex = true;
				break;
			}
			
			// The cache is reset only on the first '[', so [1][2] collects both indexes before
			// '='.
			if (!designatedInitializer) {
				designatedInitializer = true;
				designationCache = new ArrayList<>();
			}
			arrayElementIsValue = true;
			break;
			
		case RBRACK:
			// end of an array index following an identifier
			if (isInsideArrayIndex) {
				isInsideArrayIndex = false;
			}			
			break;

		case COMMA:
			// Handle comma in compound type
			if (COMPOUND_ARRAY_TYPES.contains(arrayAutomatonContext.getType())
					&& nestingDepth > arrayAutomatonContext.dimensionality()) {
				break;
			}
			// The first argument is the old offset and the second the incremented one; with int
			// a[2][3], going from 2 to 3 crosses from row (0,·) to row (1,·), so the next token
			// must open a brace.
			compoundExpected = areOffsetsInDifferentCompounds(offset, ++offset);
			designated = false;
			arrayElementIsValue = true;
			break;

		default:
			break;
		}
		
		return valid;
	}

	/**
	 * Moves offset past the row elements that the closing row did not name. For example, a row of
	 * size 3 whose tokens contain 2 non-delimiter tokens advances offset by 1. Skipped for
	 * designated, aggregate or single-value rows, at the outermost level and inside struct braces.
	 */
	private void fillLastCompoundWithEmptyElementsIfNeeded() {

		if (skipCompoundFilling()) {
			return;
		}

		int alreadyInitializedTokensInLastCompound = (int) compoundTokens.stream().map(IToken::getType)
				.filter(Predicate.not(ETokenType::isDelimiter)).count();
		int numberOfUninitializedElementsInLastCompound = arrayAutomatonContext
				.getDimensionSize(nestingDepth - 1) - alreadyInitializedTokensInLastCompound;

		if (numberOfUninitializedElementsInLastCompound > 0) {
			for (int i = 0; i < numberOfUninitializedElementsInLastCompound; i++) {
				if (offset + i < elements.length) {
					elements[offset + i] = null;
				}
			}
			offset += numberOfUninitializedElementsInLastCompound;
		}
	}

	private boolean skipCompoundFilling() {
		return designated || containsAggregateInitializationAtLeastOnce
				|| SIMPLE_INITIALIZATION_PATTERN.matchesAnywhere(compoundTokens)
				|| SIMPLE_IDENTIFIER_INITIALIZATION_PATTERN.matchesAnywhere(compoundTokens)
				|| SIMPLE_NULLPTR_INITIALIZATION_PATTERN.matchesAnywhere(compoundTokens)
				|| nestingDepth <= 1 || isInStructInitialization();
	}

	private void checkTrailingComma(IToken token) {
		// In "{1, 2,}" the last comma already advanced the offset; stepping back keeps the next
		// row aligned. Not applied inside struct braces, where commas never advance it.
		if (previousParsedTokenWasComma && token.getType() == ETokenType.RBRACE && !isInStructInitialization()) {
			offset--;
			compoundExpected = false;
		}
	}

	private void handleOperator(IToken token) {
		// The collected indexes, cut to the array's dimensionality, become the new offset, e.g.
		// [1][0] in int a[2][3] gives 3; a row start then expects a brace. designated stays true
		// until the next comma.
		if (token.getType() == ETokenType.EQ && designatedInitializer) {
			designatedInitializer = false;
			designated = true;
			int[] designationIndexes = designationCache.stream() //
					.mapToInt(i -> i) //
					.limit(arrayAutomatonContext.dimensionality()) //
					.toArray();
			offset = arrayAutomatonContext.toOffset(designationIndexes);
			compoundExpected = areOffsetsInDifferentCompounds(offset - 1, offset);
		}
	}

	private boolean handleNonDelimiter(IToken token) {

		boolean valid = true;
		
		switch (token.getType()) {
		case STRING_LITERAL:
			// concatenation of string literals, e.g. char a[5] = "a" "b" "c"
			if (compoundTokens.size() > 1
					&& compoundTokens.get(compoundTokens.size() - 2).getType() == ETokenType.STRING_LITERAL) {
				break;
			}
			valid = handleStringLiteral();
			break;
			
		case IDENTIFIER:
			// this is part of an array index following an identifier
			if (isInsideArrayIndex) {
				break;
			}
			
			if (designatedInitializer) {
				// The name's index comes from arrayOffsetAliasEnumNames; an unseen name gets the
				// next free index.
				int aliasOffset = arrayOffsetAliasEnumNames
						.computeIfAbsent(token.getText(), name -> arrayOffsetAliasEnumNames.size()).intValue();
				designationCache.add(aliasOffset);
				break;
			}
			
			valid = handleElement();
			break;

		case CHARACTER_LITERAL:
			if (designatedInitializer) {
				// The single character's code becomes the index. Escapes such as '\n' keep two
				// characters after stripping the quotes and make the parse fail.
				String charIndexLiteral = token.getText().replace("'", "");
				if (charIndexLiteral.length() == 1) {
					designationCache.add((int) charIndexLiteral.charAt(0));
				} else {
					// unsupported, should not occur
					valid = false;
				}
				break;
			}
			
			valid = handleElement();
			break;
		
		case INTEGER_LITERAL:
			// this is part of an array index following an identifier
			if (isInsideArrayIndex) {
				break;
			}
		
			// Otherwise falls through to default and counts as an element value.
			if (designatedInitializer) {
				designationCache.add(CppIntegerLiteralParser.parse(token.getText()));
				break;
			}
			
		default:
			valid = handleElement();
		}
		
		return valid;	
	}

	private boolean handleStringLiteral() {
		// Raising the depth by one makes fillCompound run to the end of the innermost row. With
		// char a[5] = "ab", offsets 0 to 4 are marked; in char a[2][4] = {"ab", "cd"}, each string
		// marks its own 4-char row.
		nestingDepth++;
		boolean valid = true;
		if (arrayElementIsValue) {
			valid = fillCompound();
		}
		nestingDepth--;
		return valid;
	}

	/**
	 * Only the first token of an element counts. While a designator is open, value tokens are
	 * indexes, not elements.
	 */
	private boolean handleElement() {
		boolean valid = true;
		if (!designatedInitializer) {
			if (arrayElementIsValue) {
				valid = handleDefinition(offset, designated);
			}
			arrayElementIsValue = false;
		}
		
		return valid;
	}

	/**
	 * Returns false for an offset at or beyond the capacity, which makes parse fail. Otherwise it
	 * creates the slot lazily and bumps its counter, recording whether it came from a designator.
	 */
	private boolean handleDefinition(int offset, boolean designated) {
		if (offset < elements.length) {
			if (elements[offset] == null) {
				elements[offset] = new ArrayElement();
			}
			elements[offset].increaseInitializationCounter(designated);			
			
			return true;
		}
		
		return false;
	}

	private void addCompoundFinding(IToken token) {
		List<IToken> tokens = arrayAutomatonContext.getInitializationTokens();
		int index = tokens.indexOf(token);

		// A token after '=' is a designated value and is reported only if a comma and then another
		// non-delimiter token follow.
		if (tokens.get(index - 1).getType() != ETokenType.EQ) {
			tokensToCreateCompoundFindingsFor.add(token);
		} else {
			index++;
			if (index < tokens.size() && tokens.get(index).getType() == ETokenType.COMMA) {
				index++;
				if (index < tokens.size()
						&& tokens.get(index).getType().getTokenClass() != ETokenType.ETokenClass.DELIMITER) {
					tokensToCreateCompoundFindingsFor.add(token);
				}
			}
		}
	}

	private void resetCompoundTokens(IToken token) {
		// The opening brace is kept as the first token so that the stream-anchored patterns can
		// match "{ 0 }".
		compoundTokens = new ArrayList<>();
		compoundTokens.add(token);
	}

	private boolean checkCompoundTokens() {
		boolean isZeroInitializer = SIMPLE_INITIALIZATION_PATTERN.matchesAnywhere(compoundTokens)
				&& CppIntegerLiteralParser.parse(compoundTokens.get(1).getText()) == 0;
		boolean isNullInitializer = SIMPLE_IDENTIFIER_INITIALIZATION_PATTERN.matchesAnywhere(compoundTokens)
				&& "NULL".equals(compoundTokens.get(1).getText());
		boolean isNullPtrInitializer = SIMPLE_NULLPTR_INITIALIZATION_PATTERN.matchesAnywhere(compoundTokens);

		// With int a[2][3] = {{0}, ...}, the 0 sits at offset 0; offset++ gives 1 and fillCompound
		// marks 1 and 2, leaving offset at 2 for the following comma.
		if (isZeroInitializer || isNullInitializer || isNullPtrInitializer) {
			offset++;

			if (arrayAutomatonContext.getCapacity() > 1) {
				return fillCompound();
			}
		}
		
		return true;
	}

	private boolean areOffsetsInDifferentCompounds(int offsetOne, int offsetTwo) {
		int[] oneIndices = arrayAutomatonContext.toIndexes(offsetOne);
		int[] twoIndices = arrayAutomatonContext.toIndexes(offsetTwo);

		// The last index is skipped because it is the position within the innermost row, so for a
		// one-dimensional array the result is always false.
		for (int i = oneIndices.length - 2; i >= 0; i--) {
			if (oneIndices[i] != twoIndices[i]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Defines every offset from the current one up to and including the end of the row, leaving
	 * offset on the row's last element. It fails as soon as an offset exceeds the capacity.
	 */
	private boolean fillCompound() {
		int endOffset = getLastCompoundIndex();
		while (offset < endOffset) {
			if (!handleDefinition(offset++, designated)) {
				return false;
			}
		}
		return handleDefinition(offset, designated);
	}

	private int getLastCompoundIndex() {
		int[] indexes = arrayAutomatonContext.toIndexes(offset);
		// Sets the index at the current depth to that dimension's last index; with fewer indexes
		// than the depth, the current offset is returned unchanged.
		if (indexes.length >= nestingDepth) {
			indexes[nestingDepth - 1] = arrayAutomatonContext.getDimensionSize(nestingDepth - 1) - 1;
		}
		return arrayAutomatonContext.toOffset(indexes);
	}

	/**
	 * Returns true if the parsed array is fully initialized (or has been initialized via designators).
	 */
	protected boolean isFullyInitialized() {
		// Holds when every slot was counted, or when every counted slot came from a designator, so
		// designated arrays with gaps still pass.
		boolean allDefined = true;
		boolean allDesignated = true;

		for (ArrayElement entry : elements) {
			allDefined &= entry != null;
			allDesignated &= entry == null || entry.isDesignated();
		}

		return allDefined || allDesignated;
	}

	/**
	 * Returns true if any element of the array is multiply initialized.
	 */
	protected boolean anyMultipleInitialization() {
		for (ArrayElement entry : elements) {
			if (entry != null && entry.isMultiplyInitialized()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Provides the indexes for all multiply initialized elements.
	 */
	protected List<int[]> getMultipleInitializations() {
		// Flat offsets are converted back to per-dimension indexes for reporting.
		List<int[]> indexes = new ArrayList<>();
		for (int i = 0; i < elements.length; i++) {
			if (elements[i] != null && elements[i].isMultiplyInitialized()) {
				indexes.add(arrayAutomatonContext.toIndexes(i));
			}
		}
		return indexes;
	}

	/**
	 * Provides the list of tokens for which warnings need to be created.
	 */
	protected List<IToken> getTokensToCreateCompoundFindingsFor() {
		// Returns the internal list itself, not a copy.
		return tokensToCreateCompoundFindingsFor;
	}
}
