/*
 * Reports each call of an `equals` method in Gosu code. execute lists every statement entity of
 * the syntax tree and keeps only those whose own start tokens contain a dot, an identifier and an
 * opening parenthesis in a row. processEntity then looks at each dot in those tokens and reports a
 * finding on the following token when it is the identifier `equals`. A statement with several such
 * calls therefore gets one finding per call.
 */
package eu.galriro.check.gosu;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.conqat.lib.commons.collections.UnmodifiableList;

/**
<check-description>
Do not use the `equals` -method, but use the `==` operator instead.
</check-description>

<finding>
The usage of `equals` is discouraged. Use the comparison operators `==` and `!=` instead
</finding>

<example>

Bad:

```Gosu
myVariable.equals(otherVariable)
```

Good:

```Gosu
myVariable == otherVariable
```

</example>
 */
@Check(
		id = "cqse-no-java-equals",
		languages = {ELanguage.GOSU},
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoJavaEqualsCheck extends CheckImplementationBase  {

	/** {@inheritDoc} */
	public void execute() throws CheckException {

		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		
		for(ShallowEntity stmt : statements) {
			// This is only a cheap pre-filter. Statements with no dot-identifier-parenthesis
			// sequence in their own start tokens, such as plain assignments, are never scanned.
			if(TokenStreamUtils.containsSequence(stmt.ownStartTokens(), 
					ETokenType.DOT, ETokenType.IDENTIFIER, ETokenType.LPAREN)) {
				processEntity(stmt);
			}
		}
	}

	private void processEntity(ShallowEntity entity) {
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		
		// The check on i+1 is needed because a dot can be the last token of the list, and reading
		// past the end would throw.
		for(int i: TokenStreamUtils.findAll(tokens, ETokenType.DOT)) {
			if(i+1<tokens.size() && isEquals(tokens.get(i+1))){
				buildFinding("The usage of `equals` is discouraged. Use the comparison operators `==` and `!=` instead", 
						buildLocation().forToken(tokens.get(i+1))).createAndStore();
			}
		}
	}

	private static boolean isEquals(IToken token) {
		boolean isIdentifier = token.getType().equals(ETokenType.IDENTIFIER);
		// The comparison is exact and case-sensitive, so an identifier such as Equals or
		// equalsIgnoreCase gives no finding.
		boolean isEsquals = "equals".equals(token.getText());
		return isIdentifier && isEsquals;
	}
}
