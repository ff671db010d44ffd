package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.regex.Pattern;

import org.conqat.lib.commons.collections.UnmodifiableList;

/**
 * Reports the use of c-style casts.
 * <p>
 * Example of wrong usage will be:
 * <ul>
 *      <li> {@code long y = ( long )x;}
 * </ul>
 */
@Check(id = "cqse-no-c-style-cast", languages = {ELanguage.CPP, ELanguage.CPP_MS_CLI},
		parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class NoCStyleCastCheck extends CheckImplementationBase {

	/** Pattern for C-Style-casts, such as <br>
	 * {@code (char*)}, {@code (char *)}, {@code ( char *)}, {@code (Foo)}, <br>
	 * aswell with nested expressions: {@code ( Foo )( x y )} and {@code (Foo) (x y)} <br>
	 * <i>But excluding
	 * <ul>
	 * <li>{@code ( x )}
	 * <li>{@code ( x y )}
	 * <li>function calls as {@code op(x, y) (5 + 5)}
	 * <li>statement and parameter parentheses of control-flow statements as {@code if (x))}.
	 * </ul>
	 * </i> <p>
	 * Match-group(1): Left-side delimiter <br>
	 * Match-group(2): Identifier following the cast */
	private static final Pattern C_STYLE_CAST_PATTERN = Pattern.compile(
			"(^|[^a-zA-Z0-9>])\\(" + LanguageFeatureParser.CPP.getValidIdentifierPattern() + "\\*?\\)\\(?("
					+ LanguageFeatureParser.CPP.getValidIdentifierPattern() + ")\\)?");

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			// NOTE: Ensure that needed preprocessing tokens are not filtered!
			if (TokenStreamUtils.containsAny(statement.ownStartTokens(),
					new ETokenType[]{ETokenType.LPAREN, ETokenType.RPAREN, ETokenType.IDENTIFIER})) {
				processEntity(statement);
			}
		}
	}

	/** Creates findings if c-style casts are found. */
	private void processEntity(ShallowEntity entity) {
		if (containsCStyleCast(entity)) {
			// At most one finding per statement, placed on its start line, however many casts it
			// holds.
			buildFinding("Avoid using c-style casts",
					buildLocation().forLine(entity.getStartLine())).createAndStore();
		}
	}

	/** @return {@code true} if {@code entity} contains a C-Style cast. */
	private static boolean containsCStyleCast(ShallowEntity entity) {
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		return C_STYLE_CAST_PATTERN.matcher(TokenStreamTextUtils.concatTokenTexts(tokens)).find();
	}
}
