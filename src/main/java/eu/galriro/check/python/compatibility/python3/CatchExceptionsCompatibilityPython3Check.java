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
 * Catch Exceptions Compatibility PYTHON3
 * <p>
 * This check aims to detect usages of the older syntax for binding exceptions when using an except block
 * (except Exception, tuple).
 * <p>
 * This older expression is not supported by Python 3 and should be replaced with the newer syntax
 * (except Exception as tuple) in order to support all Python versions.
 * 
 */
@Check(id = "cqse-catch-exceptions-compatibility-python3", languages = {
		ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CatchExceptionsCompatibilityPython3Check extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		// Start and end tokens are scanned separately, so the except header is matched within one
		// list.
		for (ShallowEntity statement : statements) {

			processTokens(statement.ownStartTokens());
			processTokens(statement.ownEndTokens());
		}
	}

	/** Processes the given tokens */
	private void processTokens(List<IToken> tokens) {
		// The pattern is rebuilt for every token list.
		TokenPattern pattern = getFindingPattern();
		for (TokenPatternMatch match : pattern.findAll(tokens)) {
			List<IToken> matchedTokens = match.groupTokens(0);

			String message = "Catching exceptions is used in an incompatible way";
			buildFinding(message, buildLocation().forTokens(matchedTokens)).createAndStore();
		}
	}

	/** Returns the finding pattern */
	private static TokenPattern getFindingPattern() {
		// A parenthesised tuple is skipped first so its inner commas do not count. "except
		// ValueError, e:" and "except (A, B), e:" are reported, while "except (A, B) as e:" is
		// not. Only the "except" keyword is in group 0.
		return new TokenPattern().sequence(ETokenType.EXCEPT).group(0)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true).skipTo(ETokenType.COMMA);
	}

}
