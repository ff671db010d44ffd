/*
 * Reports statements where a variable, field or member chain is assigned its own value, such as `x
 * = x;` or `this.a = this.a`. execute collects every statement entity from the shallow syntax tree
 * and passes it to processEntity. processEntity skips some language-specific declarations, then
 * splits the statement's tokens at each `=` into a left-hand and a right-hand side using
 * language-dependent rules. For JavaScript destructuring, both sides are broken into keyed parts,
 * by position for arrays and by property name for objects, and each matching pair is compared
 * separately. analyzeAssignment reports a finding when the left-hand texts are a prefix of the
 * right-hand ones, unless one of several excluded constructs applies; the language read from the
 * check context drives every branch.
 */
package eu.galriro.check.clike;

import static eu.galriro.check.framework.matcher.ITokenMatcher.anyOfType;
import static eu.galriro.check.framework.scanner.ELanguage.*;
import static eu.galriro.check.framework.scanner.ETokenType.*;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.findMatchingOpeningToken;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.startsWith;
import static org.conqat.lib.commons.collections.Pair.createPair;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.languages.swift.SwiftShallowParser;
import eu.galriro.check.framework.util.RustLanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.conqat.lib.commons.collections.CollectionUtils;

/**
 * Checks that the value of a variable is not assigned to itself.
 */
@Check(id = AvoidVariableAssignmentToItselfCheck.ID, languages = { JAVA, CPP, CPP_MS_CLI, CS, JAVASCRIPT, PYTHON, PHP, RUST, KOTLIN, SWIFT, OBJECTIVE_C, OBJECTIVE_CPP }, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidVariableAssignmentToItselfCheck extends CheckImplementationBase {

	public static final String ID = "cqse-avoid-variable-assignment-to-itself";

	// Maps each language to the keywords that name the current object. getLeftHandSideTokens
	// accepts these wherever it accepts an identifier, so `this.a` or `self.a` can form a
	// left-hand side. Objective-C++ accepts both `self` and `this`, and a language missing from
	// the map gets an empty set.
	private static final Map<ELanguage, Set<ETokenType>> SELF_REFERENCE_TOKEN_TYPES_BY_LANGUAGE = CollectionUtils
			.asMap(createPair(JAVA, Set.of(THIS)),
					createPair(CPP, Set.of(THIS)),
					createPair(CPP_MS_CLI, Set.of(THIS)),
					createPair(CS, Set.of(THIS)),
					createPair(JAVASCRIPT, Set.of(THIS)),
					createPair(KOTLIN, Set.of(THIS)),
					createPair(PHP, Set.of(THIS)),
					createPair(RUST, Set.of(SELF)),
					createPair(SWIFT, Set.of(SELF)),
					createPair(OBJECTIVE_C, Set.of(SELF)),
					createPair(OBJECTIVE_CPP, EnumSet.of(SELF, THIS)),
					createPair(PYTHON, Set.of(SELF)));

	/** The token types the usage of which specifies a member access in most programming languages. */
	private static final EnumSet<ETokenType> MEMBER_ACCESS_TOKEN_TYPES = EnumSet.of(DOT,
			ETokenType.POINTERTO,
			ETokenType.ARROW,
			ETokenType.DOUBLE_COLON,
			ETokenType.SAFECALL_OPERATOR,
			SCOPE);

	// Keywords opening a Swift statement that may bind an optional with `let` or `var`;
	// hasNullCheckInSwift checks for them.
	private static final EnumSet<ETokenType> SWIFT_NULL_CHECK_TOKEN_TYPES = EnumSet.of(IF, GUARD);

	private static final EnumSet<ETokenType> SWIFT_VARIABLE_DEFINE_TOKEN_TYPES = EnumSet.of(LET, VAR);

	// One such keyword is dropped from the start of a JavaScript left-hand side, so `let x = x`
	// compares `x` with `x`.
	private static final EnumSet<ETokenType> TYPESCRIPT_VARIABLE_DEFINE_TOKEN_TYPES = EnumSet.of(LET, VAR, CONST);

	// A JavaScript side whose first token is one of these is treated as a destructuring pattern or
	// literal.
	private static final EnumSet<ETokenType> JAVASCRIPT_LEFT_HAND_SIDE_START_TOKEN_TYPES = EnumSet.of(LBRACK, LBRACE, COMMA);

	// Tokens that end a plain JavaScript right-hand side when one is found before any `[` or `{`.
	private static final EnumSet<ETokenType> JAVASCRIPT_RIGHT_HAND_SIDE_END_TOKEN_TYPES = EnumSet.of(SEMICOLON, COMMA, RBRACK, RBRACE);

	// Tokens that precede each property name in an object pattern or literal.
	private static final EnumSet<ETokenType> JAVASCRIPT_ORDER_INSENSITIVE_START_TOKEN_TYPES = EnumSet.of(LBRACE, COMMA);

	// Tokens that end each entry of an object pattern.
	private static final EnumSet<ETokenType> JAVASCRIPT_ORDER_INSENSITIVE_END_TOKEN_TYPES = EnumSet.of(COMMA, RBRACE);

	// Pattern group holding the property name of an object entry.
	private static final int NAME_GROUP_INDEX = 0;

	// Pattern group holding the variable bound by, or the value given to, an object entry.
	private static final int VARIABLE_GROUP_INDEX = 1;

	/**
	 * The token types that indicate the end of the expression that is analyzed.
	 */
	private static final ITokenMatcher DEFAULT_END_OF_ANALYZE_TOKEN_TYPES = ITokenMatcher
			.anyOfType(SEMICOLON, EOL, COMMA, RPAREN, RBRACE);

	// Python leaves out comma and `}`, so in a tuple such as `a = a, b` the right side keeps `,
	// b`. That remainder is not only `++`, so the assignment is ignored.
	private static final ITokenMatcher PYTHON_END_OF_ANALYZE_TOKEN_TYPES = anyOfType(SEMICOLON, EOL, RPAREN);

	// Group of the C# pattern whose first token bounds the object initializer.
	private static final int OBJECT_INITIALIZER_OPENING_BRACKET_INDEX = 0;

	// Matches each entry of an object pattern such as `{a, b: c}` and groups the identifier after
	// `{` or a comma, giving the names `a` and `b`.
	private static final TokenPattern JAVASCRIPT_ORDER_INSENSITIVE_LEFT_HAND_SIDE_NAME_PATTERN = new TokenPattern()
			.repeatedAtLeastOnce(new TokenPattern()
					.sequence(JAVASCRIPT_ORDER_INSENSITIVE_START_TOKEN_TYPES)
					.sequence(IDENTIFIER)
					.group(NAME_GROUP_INDEX)
					.skipTo(JAVASCRIPT_ORDER_INSENSITIVE_END_TOKEN_TYPES));

	// Groups the variable each entry binds: either a shorthand name not followed by a colon, or
	// the identifier after a colon. For `{a, b: c}` this yields `a` and `c`, in the same order as
	// the names pattern.
	private static final TokenPattern JAVASCRIPT_ORDER_INSENSITIVE_LEFT_HAND_SIDE_VARIABLE_PATTERN = new TokenPattern()
			.repeatedAtLeastOnce(new TokenPattern()
					.alternative(
							new TokenPattern()
									.sequence(JAVASCRIPT_ORDER_INSENSITIVE_START_TOKEN_TYPES)
									.sequence(IDENTIFIER)
									.group(VARIABLE_GROUP_INDEX)
									.notFollowedBy(COLON),
							new TokenPattern()
									.sequence(COLON)
									.sequence(IDENTIFIER)
									.group(VARIABLE_GROUP_INDEX))
					.skipTo(JAVASCRIPT_ORDER_INSENSITIVE_END_TOKEN_TYPES));

	// Matches `name: value` entries whose value is one identifier not followed by `.` or `[`.
	// Shorthand entries like `{a}` and member accesses are not matched, so their keys are absent
	// from the right-hand map.
	private static final TokenPattern JAVASCRIPT_ORDER_INSENSITIVE_RIGHT_HAND_SIDE_PATTERN = new TokenPattern()
			.repeatedAtLeastOnce(new TokenPattern()
					.sequence(IDENTIFIER).group(NAME_GROUP_INDEX)
					.sequence(COLON)
					.sequence(IDENTIFIER).group(VARIABLE_GROUP_INDEX)
					.notFollowedBy(EnumSet.of(DOT, LBRACK)));

	// Finds the first `new` followed later by `{`, which bounds a C# object initializer.
	private static final TokenPattern CSHARP_OBJECT_INITIALIZER_TEMPLATE = new TokenPattern()
			.sequence(NEW)
			.skipTo(LBRACE)
			.group(OBJECT_INITIALIZER_OPENING_BRACKET_INDEX);

	@Override
	public void execute() throws CheckException {

		// Each statement entity in the tree is checked on its own, using the view returned by
		// getCodeViewOption.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			processEntity(statement);
		}
	}

	/**
	 * Processes the given entity, which is a statement.
	 */
	private void processEntity(ShallowEntity entity) throws CheckException {

		// Declarations that introduce a new name, such as Rust `let x = x`, are dropped here
		// before any tokens are examined.
		if (shouldSkipEntity(entity)) {
			return;
		}

		if (isRustQualifiedFieldAssignment(entity)) {
			return;
		}

		List<IToken> tokens = entity.ownTokens().stream().flatMap(Collection::stream).toList();

		// The search starts at index 1 because an `=` at index 0 has no left-hand side. Every
		// further `=` is examined on its own; for chained `a = b = b;` the second `=` yields `[b]`
		// on both sides and is reported.
		List<Integer> equalSignTokenIndices = TokenStreamUtils.findAll(tokens, 1, tokens.size(), EQ);
		for (int equalSignTokenIndex : equalSignTokenIndices) {
			List<IToken> leftHandSide = getLeftHandSideTokens(tokens, equalSignTokenIndex);
			List<IToken> rightHandSide = getRightHandSideTokens(tokens, equalSignTokenIndex);

			// Only JavaScript destructuring, where both sides start with `[`, `{` or a comma,
			// takes the pairwise path. Everything else is compared as one expression.
			if (areMultipleAssignmentsPossible(leftHandSide, rightHandSide)) {
				analyzeMultipleAssignments(leftHandSide, rightHandSide, tokens, equalSignTokenIndex);
			} else {
				analyzeAssignment(leftHandSide, rightHandSide, tokens, equalSignTokenIndex);
			}
		}
	}

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/**
	 * Checks whether the given entity should be skipped.
	 */
	private boolean shouldSkipEntity(ShallowEntity entity) {
		boolean isEntityShouldBeSkipped;
		// Swift skips every local variable declaration and Kotlin only those starting with `val`.
		// Rust skips let bindings, constants and global variables. All other languages skip
		// nothing.
		switch (context.getLanguage()) {
		case SWIFT:
			isEntityShouldBeSkipped = isLocalVariableDeclaration(entity);
			break;
		case KOTLIN:
			isEntityShouldBeSkipped = isLocalVariableDeclaration(entity, VAL);
			break;
		case RUST:
			isEntityShouldBeSkipped = isRustVariableOrConstantDeclaration(entity);
			break;
		default:
			isEntityShouldBeSkipped = false;
		}
		return isEntityShouldBeSkipped;
	}

	/**
	 * Checks whether the given entity denotes a Swift local variable declaration.
	 */
	private static boolean isLocalVariableDeclaration(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.STATEMENT && "local variable".equals(entity.getSubtype());
	}

	/**
	 * Checks whether the given entity denotes a local variable declaration in Kotlin.
	 */
	private static boolean isLocalVariableDeclaration(ShallowEntity entity, ETokenType variableDeclarationToken) {
		// Kotlin additionally requires the first start token to be the given keyword, so `var`
		// declarations are still analysed.
		return entity.getType() == EShallowEntityType.STATEMENT && "local variable".equals(entity.getSubtype())
				&& entity.ownStartTokens().getFirst().getType() == variableDeclarationToken;
	}

	/**
	 * Checks whether the given entity denotes a Rust variable or constant
	 * declaration.
	 */
	private static boolean isRustVariableOrConstantDeclaration(ShallowEntity entity) {
		String subtype = entity.getSubtype();
		return "let binding".equals(subtype) || "constant".equals(subtype) || "global variable".equals(subtype);
	}

	/**
	 * Checks whether multiple assignments are possible, that is, whether both left
	 * and right-hand sides represent a data structure.
	 */
	private boolean areMultipleAssignmentsPossible(List<IToken> leftHandSide, List<IToken> rightHandSide) {
		if (context.getLanguage() == JAVASCRIPT) {
			return hasJavascriptDataStructure(leftHandSide) && hasJavascriptDataStructure(rightHandSide);
		}
		return false;
	}

	private static boolean hasJavascriptDataStructure(List<IToken> tokens) {
		// An empty side counts as no data structure, which also guards the getFirst call.
		return !tokens.isEmpty() && JAVASCRIPT_LEFT_HAND_SIDE_START_TOKEN_TYPES.contains(tokens.getFirst().getType());
	}

	private void analyzeMultipleAssignments(List<IToken> leftHandSide, List<IToken> rightHandSide, List<IToken> tokens, int equalSignTokenIndex) {
		// Whether the pattern is positional is decided from the left-hand side alone and applied
		// to both sides.
		boolean isOrderSensitive = isOrderSensitive(leftHandSide);

		Map<String, List<IToken>> leftHandSideDataStructure = extractMapOfDataStructureFromLeftHandSide(leftHandSide,
				isOrderSensitive);

		Map<String, List<IToken>> rightHandSideDataStructure = extractMapOfDataStructureFromRightHandSide(rightHandSide,
				isOrderSensitive);

		// Only keys present on both sides are compared. Each pair goes through the same checks as
		// a plain assignment, and the exclusion tests use the original statement tokens and `=`
		// index.
		for (Map.Entry<String, List<IToken>> entry : leftHandSideDataStructure.entrySet()) {
			String name = entry.getKey();
			if (rightHandSideDataStructure.containsKey(name)) {
				analyzeAssignment(entry.getValue(), rightHandSideDataStructure.get(name), tokens, equalSignTokenIndex);
			}
		}
	}

	private Map<String, List<IToken>> extractMapOfDataStructureFromLeftHandSide(List<IToken> leftHandSide,
			boolean isOrderSensitive) {
		if (isOrderSensitive) {
			return extractMapOfOrderSensitiveDataStructure(leftHandSide);
		}
		return extractMapOfOrderInsensitiveDataStructureFromLeftHandSide(leftHandSide);
	}

	private Map<String, List<IToken>> extractMapOfDataStructureFromRightHandSide(List<IToken> rightHandSide,
			boolean isOrderSensitive) {
		if (isOrderSensitive) {
			return extractMapOfOrderSensitiveDataStructure(rightHandSide);
		}
		return extractMapOfOrderInsensitiveDataStructureFromRightHandSide(rightHandSide);
	}

	// Non-JavaScript languages get empty maps here and in the two methods below, so no pair would
	// be compared. areMultipleAssignmentsPossible only lets JavaScript reach this path.
	private Map<String, List<IToken>> extractMapOfOrderSensitiveDataStructure(List<IToken> tokens) {
		if (context.getLanguage() == JAVASCRIPT) {
			return extractMapOfOrderSensitiveJavascriptDataStructure(tokens);
		}
		return CollectionUtils.emptyMap();
	}

	private Map<String, List<IToken>> extractMapOfOrderInsensitiveDataStructureFromLeftHandSide(List<IToken> leftHandSide) {
		if (context.getLanguage() == JAVASCRIPT) {
			return extractMapOfOrderInsensitiveJavascriptDataStructureFromLeftHandSide(leftHandSide);
		}
		return CollectionUtils.emptyMap();
	}

	private Map<String, List<IToken>> extractMapOfOrderInsensitiveDataStructureFromRightHandSide(List<IToken> rightHandSide) {
		if (context.getLanguage() == JAVASCRIPT) {
			return extractMapOfOrderInsensitiveJavascriptDataStructureFromRightHandSide(rightHandSide);
		}
		return CollectionUtils.emptyMap();
	}

	// Splits an array pattern into elements keyed by position. The range 1..size-1 skips the outer
	// brackets, and commas inside nested brackets are ignored. For `[a, b = 1]` the top-level
	// comma is at 2 and the appended end is 6, giving "0" -> [a] and "1" -> [b].
	private static Map<String, List<IToken>> extractMapOfOrderSensitiveJavascriptDataStructure(List<IToken> tokens) {
		List<Integer> endIndices = TokenStreamUtils.getTopLevelCommaIndices(tokens, 1, tokens.size() - 1,
				Arrays.asList(LPAREN, LBRACE, LBRACK), Arrays.asList(RPAREN, RBRACE, RBRACK));
		endIndices.add(tokens.size() - 1);

		Map<String, List<IToken>> orderSensitiveDataStructure = new HashMap<>();
		int startIndex = 1;
		for (int endIndex : endIndices) {
			// nextStart is taken before endIndex may be shortened at a default value, so the next
			// element still begins right after the comma.
			int nextStart = endIndex + 1;

			for (int i = startIndex; i < endIndex; i++) {
				if (tokens.get(i).getType() == EQ) {
					endIndex = i;
					break;
				}
			}
			// The key is the number of elements stored so far, which is the element's position, so
			// both sides line up by index.
			orderSensitiveDataStructure.put(String.valueOf(orderSensitiveDataStructure.size()),
					tokens.subList(startIndex, endIndex));
			startIndex = nextStart;
		}
		return orderSensitiveDataStructure;
	}

	private static Map<String, List<IToken>> extractMapOfOrderInsensitiveJavascriptDataStructureFromLeftHandSide(List<IToken> leftHandSide) {
		// Names and variables come from two separate pattern runs over the same tokens and are
		// paired by list position. A count mismatch yields an empty map, so no misaligned pair is
		// compared.
		List<String> names = extractMatchedObjectsFromTokens(leftHandSide,
				JAVASCRIPT_ORDER_INSENSITIVE_LEFT_HAND_SIDE_NAME_PATTERN, NAME_GROUP_INDEX).stream()
				.map(TokenStreamTextUtils::concatTokenTexts)
				.collect(Collectors.toList());

		List<List<IToken>> variables = extractMatchedObjectsFromTokens(leftHandSide,
				JAVASCRIPT_ORDER_INSENSITIVE_LEFT_HAND_SIDE_VARIABLE_PATTERN, VARIABLE_GROUP_INDEX);

		if (names.size() != variables.size()) {
			return Collections.emptyMap();
		}

		return CollectionUtils.zipAsMap(names, variables);
	}

	private static  Map<String, List<IToken>> extractMapOfOrderInsensitiveJavascriptDataStructureFromRightHandSide(List<IToken> rightHandSide) {
		Map<String, List<IToken>> orderInsensitiveDataStructure = new HashMap<>();
		// Builds name -> value tokens from the matched entries; a repeated key keeps its last
		// entry because HashMap.put overwrites.
		List<TokenPatternMatch> matches = JAVASCRIPT_ORDER_INSENSITIVE_RIGHT_HAND_SIDE_PATTERN.findAll(rightHandSide);
		for (TokenPatternMatch match : matches) {
			orderInsensitiveDataStructure.put(TokenStreamTextUtils.concatTokenTexts(match.groupTokens(NAME_GROUP_INDEX)),
					match.groupTokens(VARIABLE_GROUP_INDEX));
		}
		return orderInsensitiveDataStructure;
	}

	private boolean isOrderSensitive(List<IToken> tokens) {
		if (context.getLanguage() == JAVASCRIPT) {
			return isOrderSensitiveForJavascript(tokens);
		}
		return false;
	}

	private static boolean isOrderSensitiveForJavascript(List<IToken> tokens) {
		// The first bracket decides. A `[` before any `{` means positional array destructuring; a
		// `{` first means object destructuring matched by name; with neither, the result is false.
		for (IToken token : tokens) {
			ETokenType currentType = token.getType();
			if (currentType == LBRACK) {
				return true;
			} else if (currentType == LBRACE) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Extracts matched objects from the token stream based on the provided pattern and group index.
	 */
	private static List<List<IToken>> extractMatchedObjectsFromTokens(List<IToken> tokens, TokenPattern pattern, int groupIndex) {
		// Results keep the order of the matches, which the position-based pairing of names and
		// variables relies on.
		List<TokenPatternMatch> patternMatches = pattern.findAll(tokens);
		List<List<IToken>> objects = new ArrayList<>();

		for (TokenPatternMatch match : patternMatches) {
			List<IToken> matchedToken = match.groupTokens(groupIndex);
			objects.add(matchedToken);
		}
		return objects;
	}

	/**
	 * Returns the left-hand side tokens of the assignment.
	 */
	private List<IToken> getLeftHandSideTokens(List<IToken> tokens, int equalSignTokenIndex) {
		List<IToken> leftHandSide = tokens.subList(0, equalSignTokenIndex);

		if (context.getLanguage() == JAVASCRIPT) {
			return extractValidLeftHandSideForJavascript(leftHandSide);
		}

		int startIndex = 0;
		boolean isIdentifierExpected = true;
		// Walks backwards from the token before `=`, alternately expecting a reference and a
		// member access token, and starts the side after the first token that breaks this
		// alternation. For `int x = x;` the walk accepts `x`, then `int` is no member access, so
		// the side is `[x]`. For `x[0] = x[0]` the `]` is no reference, so the side is empty and
		// nothing is reported.
		for (int i = leftHandSide.size() - 1; i >= 0; i--) {
			ETokenType currentTokenType = leftHandSide.get(i).getType();

			boolean isReachedStartOfExpression;
			if (isIdentifierExpected) {
				isReachedStartOfExpression = !isReferenceTokenType(currentTokenType);
			} else {
				isReachedStartOfExpression = !MEMBER_ACCESS_TOKEN_TYPES.contains(currentTokenType);
			}

			if (isReachedStartOfExpression) {
				startIndex = i + 1;
				break;
			}

			isIdentifierExpected = !isIdentifierExpected;
		}

		// startIndex stays 0 when the loop finishes without a break, that is when every token
		// before `=` belongs to the chain, as in `this.a`.
		return tokens.subList(startIndex, equalSignTokenIndex);
	}

	private static List<IToken> extractValidLeftHandSideForJavascript(List<IToken> uncheckedLeftHandSide) {
		// The side begins after the opening parenthesis that findMatchingOpeningToken finds from
		// the last token; a result of -1 becomes start 0.
		int startIndex = findMatchingOpeningToken(uncheckedLeftHandSide, uncheckedLeftHandSide.size() - 1, LPAREN, RPAREN) + 1;
		int endIndex = uncheckedLeftHandSide.size();

		if (uncheckedLeftHandSide.size() > startIndex && TYPESCRIPT_VARIABLE_DEFINE_TOKEN_TYPES.contains(uncheckedLeftHandSide.get(startIndex).getType())) {
			startIndex++;
		}

		// The input is non-empty because `=` is only taken from index 1 on. A side ending in `}`
		// or `]` is a pattern and is kept whole. Otherwise a colon seen before any `{` cuts the
		// side before it, and the start moves past each colon, `[`, `{` or comma, so `{ x : y`
		// narrows to `[y]`.
		ETokenType lastTokenType = uncheckedLeftHandSide.get(endIndex - 1).getType();
		if (lastTokenType != RBRACE && lastTokenType != RBRACK) {
			boolean isColonExpected = false;
			boolean isNewStartExpected = true;
			for (int i = startIndex; i < uncheckedLeftHandSide.size(); i++) {
				ETokenType currentTokenType = uncheckedLeftHandSide.get(i).getType();

				isColonExpected = isColonExpected || (currentTokenType == LBRACE);
				if (currentTokenType == COLON && !isColonExpected) {
					endIndex = i;
					break;
				}

				if (isNewStartExpected) {
					startIndex = i;
				}

				isNewStartExpected = currentTokenType == COLON || JAVASCRIPT_LEFT_HAND_SIDE_START_TOKEN_TYPES.contains(currentTokenType);
			}
		}

		return uncheckedLeftHandSide.subList(startIndex, endIndex);
	}

	private boolean isReferenceTokenType(ETokenType currentTokenType) {
		if (currentTokenType == IDENTIFIER) {
			return true;
		}

		// Rust integer literals count as references so tuple fields such as `self.0` form a chain.
		if (context.getLanguage() == RUST && currentTokenType == INTEGER_LITERAL) {
			return true;
		}

		return SELF_REFERENCE_TOKEN_TYPES_BY_LANGUAGE.getOrDefault(context.getLanguage(),
				Collections.emptySet()).contains(currentTokenType);
	}

	private List<IToken> getRightHandSideTokens(List<IToken> tokens, int equalsSignTokenIndex) {
		List<IToken> rightHandSide = tokens.subList(equalsSignTokenIndex + 1, tokens.size());

		if (context.getLanguage() == JAVASCRIPT) {
			return extractValidRightHandSideForJavascript(rightHandSide);
		}

		if (context.getLanguage() == SWIFT) {
			return extractValidRightHandSideForSwift(rightHandSide);
		}

		// Other languages end the side at the first end token, so for `x = x;` the `;` cuts it to
		// `[x]`. If there is no end token, the rest of the statement is used.
		int endIndex = TokenStreamUtils.firstTokenMatching(rightHandSide, endOfAnalyzeToken(context.getLanguage()));
		if (endIndex == -1) {
			endIndex = rightHandSide.size();
		}
		return rightHandSide.subList(0, endIndex);
	}

	/**
	 * Extracts valid right hand side tokens for JavaScript.
	 */
	private static List<IToken> extractValidRightHandSideForJavascript(List<IToken> uncheckedRightHandSide) {
		// An empty side is returned unchanged. By default the last token is dropped. If a `[` or
		// `{` comes before any end token, the side runs up to validSize so literals stay whole; if
		// an end token comes first, the side is cut there.
		int endIndex = uncheckedRightHandSide.size() - 1;
		if (endIndex < 0) {
			return uncheckedRightHandSide;
		}

		// validSize comes from findMatchingClosingToken at index 0, or falls back to the last
		// index when that returns -1.
		int validSize = TokenStreamUtils.findMatchingClosingToken(uncheckedRightHandSide, 0, LPAREN, RPAREN);
		if (validSize == -1) {
			validSize = endIndex;
		}

		for (int i = 0; i < validSize; i++) {
			ETokenType currentType = uncheckedRightHandSide.get(i).getType();
			if (currentType == LBRACK || currentType == LBRACE) {
				endIndex = validSize;
				break;
			} else if (JAVASCRIPT_RIGHT_HAND_SIDE_END_TOKEN_TYPES.contains(currentType)) {
				endIndex = i;
				break;
			}
		}

		return uncheckedRightHandSide.subList(0, endIndex);
	}

	private static List<IToken> extractValidRightHandSideForSwift(List<IToken> rightHandSide) {
		// The side ends at the first default end token not followed by a token the Swift parser
		// treats as continuing the statement. Line breaks are then removed so an expression spread
		// over lines compares token by token.
		int endIndex = TokenStreamUtils.firstTokenOfTypeNotFollowedBy(rightHandSide, 0, rightHandSide.size(),
				DEFAULT_END_OF_ANALYZE_TOKEN_TYPES, SwiftShallowParser.CONTINUES_SIMPLE_STATEMENTS);
		if (endIndex == -1) {
			endIndex = rightHandSide.size();
		}
		return rightHandSide.subList(0, endIndex).stream().filter(token -> token.getType() != EOL)
				.collect(Collectors.toList());
	}

	/** Analyzes the left- and right-hand sides of an assignment. */
	private void analyzeAssignment(List<IToken> leftHandSide, List<IToken> rightHandSide, List<IToken> tokens,
			int equalSignTokenIndex) {
		// The left tokens' texts must be a prefix of the right side.
		if (!areLeftAndRightTokensSame(leftHandSide, rightHandSide)) {
			return;
		}

		// What follows that prefix must consist only of `++` or, in Kotlin, `!!`. So `x = x++` and
		// `x = x!!` are reported while `x = x + 1` is not; an empty remainder passes allMatch and
		// is reported.
		if (ignoreAssignmentWithRightHandSide(rightHandSide.subList(leftHandSide.size(), rightHandSide.size()))) {
			return;
		}

		if (hasExcludedCases(tokens, equalSignTokenIndex)) {
			return;
		}

		String variableName = TokenStreamTextUtils.concatTokenTexts(leftHandSide);
		// The finding spans the left-hand tokens and quotes their concatenated text.
		buildFinding("`" + variableName + "` is assigned to itself",
				buildLocation().betweenTokens(leftHandSide.getFirst(), leftHandSide.getLast())).createAndStore();
	}

	private boolean hasExcludedCases(List<IToken> tokens, int equalSignTokenIndex) {
		// The exclusions are tried in this order and stop at the first that applies. Each one
		// returns false for the languages it doesn't handle.
		return isOptionalArgumentAssignmentInsideFunctionCall(tokens, equalSignTokenIndex)
				|| hasNullCheckInSwift(tokens)
				|| isCSharpObjectInitializer(tokens, equalSignTokenIndex)
				|| isRustMacroNamedArgument(tokens, equalSignTokenIndex)
				|| isRustAssociatedTypeBinding(tokens, equalSignTokenIndex)
				|| isRustLetExpression(tokens, equalSignTokenIndex);
	}

	private boolean hasNullCheckInSwift(List<IToken> tokens) {
		if (context.getLanguage() != SWIFT) {
			return false;
		}
		// For a statement starting with `if`, `guard` or `else if`, a `let` or `var` before the
		// first `{` marks an optional binding such as `if let x = x {`, which is excluded.
		// Reaching a `{` first ends the search.
		if (SWIFT_NULL_CHECK_TOKEN_TYPES.contains(tokens.getFirst().getType()) || startsWith(tokens, ELSE, IF)) {
			for (IToken token : tokens) {
				if (SWIFT_VARIABLE_DEFINE_TOKEN_TYPES.contains(token.getType())) {
					return true;
				}
				if (token.getType() == LBRACE) {
					return false;
				}
			}
		}
		return false;
	}

	private static boolean areLeftAndRightTokensSame(List<IToken> leftHandSide, List<IToken> rightHandSide) {
		// Compares token texts only, not token types. An empty left side or a shorter right side
		// never matches.
		if (leftHandSide.isEmpty() || rightHandSide.size() < leftHandSide.size()) {
			return false;
		}

		for (int i = 0; i < leftHandSide.size(); i++) {
			IToken leftToken = leftHandSide.get(i);
			IToken rightToken = rightHandSide.get(i);

			if (!leftToken.getText().equals(rightToken.getText())) {
				return false;
			}
		}
		return true;
	}

	private boolean ignoreAssignmentWithRightHandSide(List<IToken> remainingTokens) {
		return !remainingTokens.stream().map(IToken::getType).allMatch(type -> type == PLUSPLUS
				|| (context.getLanguage() == KOTLIN && type == DOUBLE_EXCLAMATION));
	}

	/**
	 * Checks whether the given token sequence contains an optional argument assignment
	 * inside a function call for Kotlin or Python.
	 */
	private boolean isOptionalArgumentAssignmentInsideFunctionCall(List<IToken> tokens, int equalSignTokenIndex) {
		if (context.getLanguage() != PYTHON && context.getLanguage() != KOTLIN) {
			return false;
		}

		int beforeEqualSignIndex = equalSignTokenIndex - 2;
		int afterEqualSignIndex = equalSignTokenIndex + 2;
		// The `=` needs at least three tokens before it and two after it within the statement. It
		// then counts as a named argument, like `f(x = x)`, when it lies between the parentheses
		// found by the two matching-token searches.
		if (beforeEqualSignIndex <= 0 || tokens.size() <= afterEqualSignIndex) {
			return false;
		}

		int leftParenthesisIndex = findMatchingOpeningToken(tokens, beforeEqualSignIndex, LPAREN, RPAREN);
		int rightParenthesisIndex = TokenStreamUtils.findMatchingClosingToken(tokens, equalSignTokenIndex, LPAREN, RPAREN);
		if (leftParenthesisIndex == -1 || rightParenthesisIndex == -1) {
			return false;
		}
		return leftParenthesisIndex < equalSignTokenIndex && equalSignTokenIndex < rightParenthesisIndex;
	}

	/**
	 * Checks whether the given token sequence represents a valid C# object initializer enclosed in curly braces.
	 * The initializer is considered valid if the assignment operator is located after the object
	 * initializer's opening token and before its closing one.
	 */
	private boolean isCSharpObjectInitializer(List<IToken> tokens, int equalSignTokenIndex) {
		if (context.getLanguage() != CS) {
			return false;
		}

		// Only the first `new ... {` in the statement is considered. The `=` must fall between the
		// group's first token, located by offset, and the closing brace found from the next index,
		// as in `new Point { X = X }`.
		TokenPatternMatch match = CSHARP_OBJECT_INITIALIZER_TEMPLATE.findFirstMatch(tokens);

		if (isNullOrEmptyMatch(match, OBJECT_INITIALIZER_OPENING_BRACKET_INDEX)) {
			return false;
		}

		int openingLeftBracketIndex = findTokenIndex(match, tokens, OBJECT_INITIALIZER_OPENING_BRACKET_INDEX);
		int closingRightBracketIndex = TokenStreamUtils.findMatchingClosingToken(tokens,
				openingLeftBracketIndex + 1, LBRACE, RBRACE);

		return openingLeftBracketIndex < equalSignTokenIndex && equalSignTokenIndex < closingRightBracketIndex;
	}

	private boolean isRustMacroNamedArgument(List<IToken> tokens, int equalSignTokenIndex) {
		if (context.getLanguage() != RUST) {
			return false;
		}

		// Finds the macro delimiter enclosing the `=`. It then walks back over comment tokens to
		// require `!` and then an identifier, as in `format!("{x}", x = x)`; an index of at least
		// 2 leaves room for both.
		int openingDelimiterIndex = TokenStreamUtils.findMatchingOpeningToken(tokens, equalSignTokenIndex,
				RustLanguageFeatureParser.MACRO_OPENING_DELIMITERS,
				RustLanguageFeatureParser.MACRO_CLOSING_DELIMITERS);
		if (openingDelimiterIndex == -1 || openingDelimiterIndex < 2) {
			return false;
		}

		int notIndex = openingDelimiterIndex - 1;
		while (notIndex > 0 && tokens.get(notIndex).getType().getTokenClass() == ETokenClass.COMMENT) {
			notIndex--;
		}
		if (tokens.get(notIndex).getType() != NOT) {
			return false;
		}

		int identIndex = notIndex - 1;
		while (identIndex > 0 && tokens.get(identIndex).getType().getTokenClass() == ETokenClass.COMMENT) {
			identIndex--;
		}
		return tokens.get(identIndex).getType() == IDENTIFIER;
	}

	private boolean isRustAssociatedTypeBinding(List<IToken> tokens, int equalSignTokenIndex) {
		if (context.getLanguage() != RUST) {
			return false;
		}

		// Counts unclosed `<` before the `=`, never going below zero. A positive count means the
		// `=` sits inside generic arguments such as `Iterator<Item = Item>`.
		int angleBracketNesting = 0;
		for (int i = 0; i < equalSignTokenIndex; i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == LT) {
				angleBracketNesting++;
			} else if (type == GT && angleBracketNesting > 0) {
				angleBracketNesting--;
			}
		}

		return angleBracketNesting > 0;
	}

	private boolean isRustLetExpression(List<IToken> tokens, int equalSignTokenIndex) {
		if (context.getLanguage() != RUST) {
			return false;
		}

		// Scans back to the nearest `;`, `{` or `}`. A `let` found before one of them, as in `if
		// let x = x`, excludes the assignment.
		for (int i = equalSignTokenIndex - 1; i >= 0; i--) {
			ETokenType type = tokens.get(i).getType();
			if (type == LET) {
				return true;
			}
			if (type == SEMICOLON || type == LBRACE || type == RBRACE) {
				return false;
			}
		}
		return false;
	}

	private boolean isRustQualifiedFieldAssignment(ShallowEntity entity) {
		// Rust statements with this subtype are skipped in processEntity before any token
		// analysis.
		return context.getLanguage() == RUST && "postfix continuation".equals(entity.getSubtype());
	}

	private static int findTokenIndex(TokenPatternMatch match, List<IToken> tokens, int groupIndex) {
		// Maps the group's first token back to its index in the statement by comparing offsets,
		// giving -1 if no token shares that offset.
		int tokenOffset = match.groupTokens(groupIndex).getFirst().getOffset();
		Optional<IToken> matchedToken = tokens.stream()
				.filter(token -> token.getOffset() == tokenOffset)
				.findFirst();
		return matchedToken.map(tokens::indexOf).orElse(-1);
	}

	private static boolean isNullOrEmptyMatch(TokenPatternMatch match, int groupIndex) {
		// True when there is no match, no such group, or the group's first entry has no tokens.
		// This guards the getFirst call in findTokenIndex.
		return (match == null || !match.hasGroup(groupIndex) || match.getMatchGroup(groupIndex).isEmpty()
				|| match.getMatchGroup(groupIndex).getFirst().getTokens().isEmpty());
	}

	/**
	 * Returns a token matcher for the token types that indicate the end of the expression that is analyzed.
	 */
	private static ITokenMatcher endOfAnalyzeToken(ELanguage language) {
		if(language == PYTHON) {
			return PYTHON_END_OF_ANALYZE_TOKEN_TYPES;
		}
		return DEFAULT_END_OF_ANALYZE_TOKEN_TYPES;
	}
}
