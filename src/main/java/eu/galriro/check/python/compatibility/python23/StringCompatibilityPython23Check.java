/*
 * Reports string literals that lack a b or u prefix, unless __future__.unicode_literals is
 * imported. The statement walk, the import check and finding creation come from the import-aware
 * base class. This class supplies a single pattern made of a custom token matcher, plus a message
 * provider that quotes the literal.
 */
package eu.galriro.check.python.compatibility.python23;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternBase;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;
import eu.galriro.check.framework.util.tokens.TokenStream;
import eu.galriro.check.python.compatibility.ImportAwarePythonCompatibiltiyCheckBase;
import eu.galriro.check.python.compatibility.PythonImportAwareFindingsPattern;

import java.util.Collections;
import java.util.List;

import org.conqat.lib.commons.markup.MarkupUtils;
import org.conqat.lib.commons.string.StringUtils;

/**
 * String Compatibility PYTHON23
 * <p>
 * Check of uses of String literals without u prefix or without future import statement for unicode literals
 * 
 */
@Check(id = "cqse-string-compatibility-python23", languages = {
		ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class StringCompatibilityPython23Check extends ImportAwarePythonCompatibiltiyCheckBase {

	/** Returns the pattern to find the potential finding location */
	private static TokenPattern getFindingPattern() {
		// pattern to match string literals that do not start with 'u'
		// or 'b'
		return new TokenPattern().sequence(new TokenPatternBase() {

			// Looks at one token at a time. It either returns a match ending after that token, or
			// null.
			@Override
			protected TokenPatternMatch matchesLocally(TokenStream stream) {

				// The exhaustion check guards the peek. Tokens of other types fail here without
				// being consumed.
				if (!stream.isExhausted() && stream.peekCurrent().getType() == ETokenType.STRING_LITERAL) {
					// The token is consumed before the prefix test, so createMatch covers the
					// literal itself.
					String tokenText = stream.next().getText();
					// The test is on the raw token text including any prefix. For example "x" and
					// r"x" start with a quote or r and match, while u"x" and b"x" do not.
					if (!StringUtils.startsWithOneOf(tokenText, "b", "u")) {
						return createMatch(stream);
					}
				}

				// Null means no match at this position, so the pattern search moves on.
				return null;
			}

		}).group(0);
	}

	/** Finding message */
	private static String getFindingMessage(List<IToken> tokens) {
		// The literal text is cut to 64 characters with an ellipsis before it is formatted as
		// source code.
		return "String literal "
				+ MarkupUtils.formatAsSourceCode(StringUtils.truncateWithEllipsis(TokenStreamTextUtils.concatTokenTexts(tokens), 64))
				+ " should be prefixed with `u` for unicode text or `b` for binary data";
	}

	/** {@inheritDoc} */
	@Override
	protected List<PythonImportAwareFindingsPattern> getFindingPatterns() {
		// Once the file imports this name, getMatches returns nothing for every literal in it.
		return Collections.singletonList(
				new PythonImportAwareFindingsPattern(getFindingPattern(), "__future__.unicode_literals", StringCompatibilityPython23Check::getFindingMessage));
	}

}
