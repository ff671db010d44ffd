/*
 * Reports C# declarations that spell out a type which the right side already names through new, as
 * or a cast, where var would do. execute picks statements without var that contain new, as, or the
 * sequence = (Type) name. processEntity compares the tokens before the variable name with the type
 * tokens taken by computeSecondTypeTokens, and passes the statement to the base class only on an
 * exact match.
 */
package eu.galriro.check.cs;

import eu.galriro.check.base.EntityFirstLineFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.conqat.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.Nullable;

@Check(id = "cqse-use-var-keyword-if-type-apparent", languages = ELanguage.CS, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class UseVarKeywordIfTypeApparentCheck extends EntityFirstLineFindingCheckBase {

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			UnmodifiableList<IToken> tokens = statement.ownStartTokens();

			// already uses var keyword
			if (TokenStreamUtils.contains(tokens, ETokenType.VAR)) {
				continue;
			}

			// includes assignment "as Type", "new Type" or "(Type)variable"
			if (TokenStreamUtils.containsAny(tokens, ETokenType.NEW, ETokenType.AS)
					|| TokenStreamUtils.containsSequence(tokens, ETokenType.EQ, ETokenType.LPAREN,
							ETokenType.IDENTIFIER, ETokenType.RPAREN, ETokenType.IDENTIFIER)) {
				processEntity(statement);
			}
		}
	}

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		return "The `var` keyword should be used if the type is defined on the right side";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// Index of the first identifier directly followed by =, taken as the variable name, with
		// the tokens before it forming the declared type. For a plain assignment x = new Foo();
		// this is 0, the declared type is empty, and the size check below rejects it.
		int varNameIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, ETokenType.IDENTIFIER, ETokenType.EQ);

		if (varNameIndex == -1) {
			return;
		}

		List<IToken> firstTypeTokens = tokens.subList(0, varNameIndex);

		// Passes the tokens from = onward, so computeSecondTypeTokens sees = at index 0.
		List<IToken> secondTypeTokens = computeSecondTypeTokens(tokens.subList(varNameIndex + 1, tokens.size()));

		if (secondTypeTokens == null) {
			return;
		}

		// only report if type is exactly the same
		if (firstTypeTokens.size() != secondTypeTokens.size()) {
			return;
		}

		// Token type and text must match pairwise. List<int> xs = new List<int>(); gives [List, <,
		// int, >] on both sides and is reported.
		for (int j = 0; j < firstTypeTokens.size(); j++) {
			if (firstTypeTokens.get(j).getType() == secondTypeTokens.get(j).getType()
					&& firstTypeTokens.get(j).getText().equals(secondTypeTokens.get(j).getText())) {
				continue;
			}

			return;
		}

		super.processEntity(entity);
	}

	private @Nullable List<IToken> computeSecondTypeTokens(List<IToken> tokens) {
		List<IToken> secondTypeTokens;

		// A new takes precedence over as and casts when both appear. The type runs from after new
		// up to the first ( or {, so new List<int>() gives [List, <, int, >].
		int newIndex = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.NEW); // "new type" or "new type {"
		if (newIndex != -1) {
			int lParenOrBraceIndex = TokenStreamUtils.firstTokenMatching(tokens, newIndex,
					ITokenMatcher.anyOfType(ETokenType.LPAREN, ETokenType.LBRACE));
			if (lParenOrBraceIndex == -1) {
				return null;
			}

			secondTypeTokens = tokens.subList(newIndex + 1, lParenOrBraceIndex);
		} else {
			int asIndex = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.AS); // "as type"
			if (asIndex != -1) {
				int semicolonOrParenIndex = TokenStreamUtils.firstTokenMatching(tokens, asIndex,
						ITokenMatcher.anyOfType(ETokenType.SEMICOLON, ETokenType.RPAREN));
				// For Foo f = o as Foo; the type is the tokens after as up to ; or ), here [Foo].
				secondTypeTokens = tokens.subList(asIndex + 1, semicolonOrParenIndex);
			} else {
				// With neither new nor as, the tokens are taken to start with = ( Type, so index 2
				// holds a one-token cast type, as in [Foo] for = (Foo)obj;.
				secondTypeTokens = tokens.subList(2, 3); // "(type)"
			}
		}
		return secondTypeTokens;
	}
}
