/*
 * Reports exec used in statement form, without a call parenthesis. execute lists all statements
 * and scans their own start and end tokens as separate lists. processTokens builds the pattern and
 * stores one finding with a fixed message for each exec token that matches.
 */
package eu.galriro.check.python.compatibility.python3;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Exec Compatibility PYTHON3
 * <p>
 * 'exec' is not compatible with Python 3.
 */
@Check(id = "cqse-exec-compatibility-python3", languages = {
		ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ExecCompatibilityPython3Check extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			processTokens(statement.ownStartTokens());
			processTokens(statement.ownEndTokens());
		}

	}

	/** Processes the provided token sequence */
	private void processTokens(List<IToken> tokens) {
		// A fresh pattern is built for each token list. Nothing is shared between calls.
		TokenPattern pattern = getFindingPattern();
		for (TokenPatternMatch match : pattern.findAll(tokens)) {
			// Group 0 is the exec token alone, so the finding marks just that word.
			List<IToken> matchedTokens = match.groupTokens(0);

			String message = "Exec method is used in an incompatible way";
			buildFinding(message, buildLocation().forTokens(matchedTokens)).createAndStore();
		}
	}

	/** Returns the pattern to find the potential finding location */
	private static TokenPattern getFindingPattern() {
		// The notFollowedBy check lets call-style exec through. For example, exec code is
		// reported, while exec(code) is not, because the token after exec is LPAREN.
		return new TokenPattern().tokenText("exec").group(0)
				.notFollowedBy(ETokenType.LPAREN);
	}

}
