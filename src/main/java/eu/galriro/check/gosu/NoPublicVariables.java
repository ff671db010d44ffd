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
Forbid the use of public variables.
These should be encapsulated as properties with a getter- and setter-method.
</check-description>

<finding>
`<variable name>` should not be public. Expose it as a property instead
</finding>

<example>

Bad:

```Gosu
public var myInteger : Integer
```

Good:

```Gosu
property get myInteger -> Integer {
	return _myInteger
}
property set myInteger -> Integer {
	_myInteger = value
}
```

</example>
 */
@Check(
		id = "cqse-no-public-variables",
		languages = {ELanguage.GOSU},
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoPublicVariables extends CheckImplementationBase {

	/** {@inheritDoc} */
	public void execute() throws CheckException {

		List<ShallowEntity> attributes = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.ATTRIBUTE);
		
		for(ShallowEntity attr : attributes) {
			UnmodifiableList<IToken> tokens = attr.ownStartTokens();
			
			// The search runs over the attribute's own start tokens from index 0 and returns -1
			// when no `public var name` sequence is found.
			int isPublic = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, ETokenType.PUBLIC, ETokenType.VAR, ETokenType.IDENTIFIER);
			
			// ignore variables that are exposed as a property via `as`
			boolean isPublicProperty = TokenStreamUtils.containsSequence(tokens, ETokenType.AS, ETokenType.IDENTIFIER);
			
			// A finding needs both the public sequence and no `as` exposure. A `public var`
			// exposed through `as name` is accepted.
			if(isPublic != -1 && !isPublicProperty) {
				buildFinding(buildFindingMessage(attr), 
						buildLocation().forEntity(attr)).createAndStore();
			}
		}
	}
	
	private static String buildFindingMessage(ShallowEntity entity) {
		// The entity name is inserted as-is between backticks, and the finding location spans the
		// whole attribute.
		return "`" + entity.getName() + "` should not be public. Expose it as a property instead";
	}
}
