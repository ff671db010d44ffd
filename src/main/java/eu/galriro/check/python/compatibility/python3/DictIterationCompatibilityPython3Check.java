/*
 * Reports calls to the Python 2 dictionary methods iterkeys, itervalues and iteritems. execute
 * lists all statements and scans their own start and end tokens separately. processTokens stores
 * one finding with a fixed message for each match, located at the method name.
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
import eu.galriro.check.framework.util.tokens.RegexPattern;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Dict Iteration Compatibility PYTHON3
 */
@Check(id = "cqse-dict-iteration-compatibility-python3", languages = {
		ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DictIterationCompatibilityPython3Check extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Statement entities are taken from the AST in the code view chosen by getCodeViewOption.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			processTokens(statement.ownStartTokens());
			processTokens(statement.ownEndTokens());
		}
	}

	/** Processes the provided token sequence */
	private void processTokens(List<IToken> tokens) {
		TokenPattern pattern = getFindingPattern();
		for (TokenPatternMatch match : pattern.findAll(tokens)) {
			// Group 0 is only the method name, so the dot and parentheses are left out of the
			// location.
			List<IToken> matchedTokens = match.groupTokens(0);

			String message = "Iterating through dictionary in an incompatible way";
			buildFinding(message, buildLocation().forTokens(matchedTokens)).createAndStore();
		}
	}

	/** Returns the pattern to find the potential finding location */
	private static TokenPattern getFindingPattern() {
		// A match needs a dot, one of the three names, then "(" directly followed by ")". For
		// example, d.iteritems() is reported, while iteritems() without a dot and d.iteritems(x)
		// are not. The ^ and $ anchors reject longer names such as iteritems2.
		return new TokenPattern().sequence(ETokenType.DOT)
				.alternative(new RegexPattern("^iterkeys$"), new RegexPattern("^itervalues$"),
						new RegexPattern("^iteritems$"))
				.group(0).sequence(ETokenType.LPAREN, ETokenType.RPAREN);
	}

}
