/*
 * Reports Python 2 backtick repr expressions, such as `x`, in any statement. execute lists all
 * statements and passes their own start and end tokens, as two separate lists, to processTokens.
 * processTokens runs the pattern and stores a finding whose message quotes the matched tokens.
 */
package eu.galriro.check.python.compatibility.python3;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Backtick repr compatibility PYTHON3
 */
@Check(id = "cqse-backtick-repr-compatibility-python3", languages = {
		ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class BacktickReprCompatibilityPython3Check extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {

		// we apply the finding pattern to all statements of the AST
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		// Because start and end tokens are scanned apart, a backtick pair split across them is not
		// found.
		for (ShallowEntity statement : statements) {
			processTokens(statement.ownStartTokens());
			processTokens(statement.ownEndTokens());
		}

	}

	/** Processes the provided token sequence */
	private void processTokens(List<IToken> tokens) {
		TokenPattern pattern = getFindingPattern();
		for (TokenPatternMatch match : pattern.findAll(tokens)) {
			// Group 0 spans the whole backtick expression, so the location and the quoted text
			// cover both delimiters.
			List<IToken> matchedTokens = match.groupTokens(0);

			// The matched token texts are joined by concatTokenTexts and wrapped in backticks for
			// the message.
			String message = "Backtick repr is not supported in Python 3: `" +
					TokenStreamTextUtils.concatTokenTexts(matchedTokens) + "`";
			buildFinding(message, buildLocation().forTokens(matchedTokens)).createAndStore();
		}
	}

	/** Returns the pattern to find the potential finding location */
	private static TokenPattern getFindingPattern() {
		// The inner sequence starts at a backtick and skips to the next backtick. Wrapping it as
		// one element of the outer pattern lets group 0 take the whole span, not a single token.
		return new TokenPattern().sequence(new TokenPattern()
				.sequence(ETokenType.BACKTICK)
				.skipTo(ETokenType.BACKTICK)).group(0);
	}

}
