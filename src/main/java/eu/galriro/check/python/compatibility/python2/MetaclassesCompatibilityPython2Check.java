/*
 * Reports keyword-style metaclass declarations such as class A(metaclass=M) in class headers.
 * execute lists all TYPE entities, keeps those with subtype "class", and scans their own start and
 * end tokens separately. processTokens builds the pattern and stores one finding with a fixed
 * message for each match.
 */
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
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Metaclasses Compatibility PYTHON2
 * 
 */
@Check(id = "cqse-metaclasses-compatibility-python2", languages = {
		ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class MetaclassesCompatibilityPython2Check extends CheckImplementationBase {

	/** Finding message */
	public static final String FINDING_MESSAGE = "Metaclasses are used in an incompatible way";

	/** Returns the pattern to find the potential finding location */
	private static TokenPattern getFindingPattern() {
		// Group 0 holds only the metaclass token, so the finding points at the name and not at the
		// "=". A metaclass token without a following EQ does not match.
		return new TokenPattern().tokenText("metaclass").group(0)
				.sequence(ETokenType.EQ);
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {

		// we apply the pattern finder to all class/type statements with a
		// subtype of class
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.TYPE);

		for (ShallowEntity type : types) {
			// Comparing from the literal side means a null subtype is simply skipped, the same as
			// non-class types.
			if (!"class".equals(type.getSubtype())) {
				continue;
			}

			processTokens(type.ownStartTokens());
			processTokens(type.ownEndTokens());
		}

	}

	/** Processes the provided token sequence */
	private void processTokens(List<IToken> tokens) {
		// A fresh pattern is built for every token list. No state is kept between calls.
		TokenPattern pattern = getFindingPattern();
		for (TokenPatternMatch match : pattern.findAll(tokens)) {
			List<IToken> matchedTokens = match.groupTokens(0);

			buildFinding(FINDING_MESSAGE, buildLocation().forTokens(matchedTokens)).createAndStore();
		}
	}

}
