package eu.galriro.check.python.compatibility.python2;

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
import eu.galriro.check.framework.util.tokens.RegexPattern;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Raising Exceptions Compatibility PYTHON2
 * <p>
 * Check for use of the Paren-Form for Raising Exceptions
 * <p>
 * This check detects usages of the paren-forms for raising exceptions.
 * <p>
 * The two mentioned forms are:
 * <p>
 * <ul>
 * <li>raise Exception(x).with_traceback(tb)</li>
 * <li>raise E, V from F</li>
 * </ul>
 */
@Check(id = "cqse-raising-exceptions-compatibility-python2", languages = {
		ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class RaisingExceptionsCompatibilityPython2Check extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Every statement is scanned, including nested ones returned by the traversal.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			processTokens(statement.ownStartTokens());
			processTokens(statement.ownEndTokens());
		}
	}

	/** Processes the provided token sequence */
	private void processTokens(List<IToken> tokens) throws CheckException {
		// The pattern is rebuilt for every token list.
		TokenPattern pattern = getFindingPattern();
		for (TokenPatternMatch match : pattern.findAll(tokens)) {
			List<IToken> matchedTokens = match.groupTokens(0);
			String message = "Raising exceptions is used in an incompatible way";
			buildFinding(message, buildLocation().forTokens(matchedTokens)).createAndStore();
		}
	}

	/** Returns the pattern to find the potential finding location */
	private static TokenPattern getFindingPattern() {
		// the two paren-forms can only be used in conjunction with the 'raise' keyword
		TokenPattern withTraceback = new TokenPattern().sequence(ETokenType.RAISE)
				.skipTo(new RegexPattern("^with_traceback$"));
		// Both forms must start with "raise" and may have any tokens before the target. For
		// example, "raise E, V from F" matches at "from", and "x = a from b" without "raise" does
		// not.
		TokenPattern from = new TokenPattern().sequence(ETokenType.RAISE)
				.skipTo(ETokenType.FROM);

		// Group 0 spans from "raise" through the matched token, so the finding covers the whole
		// prefix of the statement.
		return new TokenPattern().alternative(withTraceback, from).group(0);
	}

}
