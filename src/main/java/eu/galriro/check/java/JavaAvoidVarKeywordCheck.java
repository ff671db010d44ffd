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
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Checks that the var keyword is not used to declare variables.
 */
@Check(id = "cqse-java-avoid-var-keyword", languages = { ELanguage.JAVA }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class JavaAvoidVarKeywordCheck extends CheckImplementationBase {
	// Both options default to false, so every var declaration is reported unless an option is
	// enabled.
	@CheckOption(name = "Allow var keyword when a literal value is assigned", description = "Allow the usage of var when the right hand side is a literal value.")
	private boolean allowVarWhenALiteralValueIsAssigned = false;

	@CheckOption(name = "Allow var keyword when an object is allocated", description = "Allow the usage of var when the right hand side is an object allocation e.g. var list = new ArrayList<String>();.")
	private boolean allowVarWhenAnObjectAllocated = false;

	/** Message of the created findings */
	private static final String FINDINGS_MESSAGE = "The `var` keyword should not be used";

	/**
	 * var does not permit for assignment-less declarations:
	 * <p>
	 * {@code var x;}
	 * <p>
	 * and investigated assignments starting with new will only match (if the option
	 * is configured):
	 * 
	 * <pre>
	 * var a = new WhateverInTheWorld();
	 * </pre>
	 * 
	 * Ignoring matches like &quot;var a = new WhateverInTheWorld().create();&quot;
	 * and &quot;var a = XXX.create();&quot; for now
	 */
	private static final TokenPattern VAR_DECLARATION_START = new TokenPattern()
			.sequence(ETokenType.VAR, ETokenType.IDENTIFIER, ETokenType.EQ) //
			.group(0);

	/**
	 * [Identifier] . class
	 * <p>
	 * (byte) 5
	 * <p>
	 * (short) 5
	 */
	private static final TokenPattern COMPOSITE_LITERAL = new TokenPattern()
			.alternative(new TokenPattern().sequence(ETokenType.IDENTIFIER, ETokenType.DOT, ETokenType.CLASS_LITERAL),
					new TokenPattern().sequence(ETokenType.LPAREN, ETokenType.BYTE, ETokenType.RPAREN,
							ETokenType.INTEGER_LITERAL),
					new TokenPattern().sequence(ETokenType.LPAREN, ETokenType.SHORT, ETokenType.RPAREN,
							ETokenType.INTEGER_LITERAL));

	/** Execute the check */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> syntaxTree = context.getAbstractSyntaxTree(getCodeViewOption());
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(syntaxTree,
				EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			processStatement(statement);
		}
	}

	/** Process "[var] [id] = [assignment] ;" */
	private void processStatement(ShallowEntity entity) {

		// Own tokens only: declarations in nested statements are processed with those statements.
		List<IToken> statementTokens = entity.ownTokens().stream().flatMap(List::stream).toList();

		List<TokenPatternMatch> matches = VAR_DECLARATION_START.findAll(statementTokens);
		for (TokenPatternMatch match : matches) {

			IToken varToken = match.groupTokens(0).getFirst();

			// The last index of group 0 is the EQ token, so the value starts right after it. For
			// example, in "var x = 5 ;" EQ is at 2 and the value starts at 3.
			int assignedValueStartTokenIndex = match.groupIndices(0).getLast() + 1;
			List<IToken> tokensAfterEq = statementTokens.subList(assignedValueStartTokenIndex, statementTokens.size());
			// The semicolon is searched only at top level so that semicolons inside lambdas or
			// anonymous class bodies do not cut the value short. Without one (the last resource of a
			// try-with-resources), the value runs to the end of the tokens.
			int relativeSemicolonIndex = findFirstTopLevelToken(tokensAfterEq, ETokenType.SEMICOLON);
			if (relativeSemicolonIndex == -1) {
				relativeSemicolonIndex = tokensAfterEq.size();
			}
			// The value excludes the semicolon, so "var x = 5 ;" yields exactly the token [5].
			List<IToken> assignedValueTokens = tokensAfterEq.subList(0, relativeSemicolonIndex);

			processValueAssignedToVar(varToken, assignedValueTokens);
		}
	}

	/** Based on the assignment value, investigate if the var keyword was used */
	private void processValueAssignedToVar(IToken varToken, List<IToken> valueTokens) {

		// If a literal is assigned
		if (allowVarWhenALiteralValueIsAssigned && isLiteralAssignment(valueTokens)) {
			// When this option is on, literal values never produce a finding, even if the
			// allocation option is off.
			return;
		}

		// If an object was allocated
		if (allowVarWhenAnObjectAllocated && isObjectAllocation(valueTokens)) {
			return;
		}

		// The finding is placed on the var token so that each declaration in a statement is
		// reported separately.
		buildFinding(FINDINGS_MESSAGE, buildLocation().forToken(varToken)).createAndStore();
	}

	/**
	 * Returns true if the assignment contains but a single literal token.
	 * Additionally:
	 * <ul>
	 * <li>XXX.class</li>
	 * <li>(byte) 0</li>
	 * <li>(short) 0</li>
	 * </ul>
	 */
	private static boolean isLiteralAssignment(List<IToken> valueTokens) {

		// A single literal token counts as a literal. Anything longer must match one of the
		// composite forms exactly, since matchFully rejects trailing tokens such as "5 + 1".
		if (valueTokens.size() == 1
				&& valueTokens.getFirst().getType().getTokenClass() == ETokenType.ETokenClass.LITERAL) {
			return true;
		}

		return COMPOSITE_LITERAL.matchFully(valueTokens) != null;
	}

	/** Returns true if the assignment starts with "new" and new has no top-level dots. */
	private static boolean isObjectAllocation(List<IToken> valueTokens) {

		if (!TokenStreamUtils.startsWith(valueTokens, ETokenType.NEW)) {
			return false;
		}

		// A top-level dot means a call or member access follows the allocation, as in "new
		// A().create()", so the value is not a plain allocation. Dots inside the arguments or
		// generics are nested and are ignored.
		int firstTopLevelDotTokenIndex = findFirstTopLevelToken(valueTokens, ETokenType.DOT);
		return firstTopLevelDotTokenIndex == -1;
	}

	/** Respects nested types, generics <> and more */
	private static int findFirstTopLevelToken(List<IToken> assigned, ETokenType token) {
		return TokenStreamUtils.findFirstTopLevel(assigned, token, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
				TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES);
	}
}
