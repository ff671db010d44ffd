package eu.galriro.check.cs;

import com.google.common.collect.Sets;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.languages.cs.CsShallowParser;
import eu.galriro.check.framework.util.tokens.MatchGroupElement;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.conqat.lib.commons.assertion.CCSMAssert;

/**
 * Base class for checks that report parameter modifiers. <br>
 * The reported modifier is determined by the specific checks. <br>
 * <br>
 * Supports methods and delegates for: <br>
 * - CS <br>
 * - PLSQL <br>
 * - ESQL <br>
 * <br>
 * Anonymous methods, anonymous functions and lambdas are not reported. <br>
 * 
 */
public abstract class NoParameterModifierBase extends CheckImplementationBase {

	/** The group index for the method name in the method declaration match */
	private static final int METHOD_NAME_GROUP_INDEX = 1;

	/** Pattern for method declarations */
	private static final TokenPattern METHOD_DECLARATION_PATTERN = new TokenPattern()
			.sequence(ETokenType.IDENTIFIER)
			.group(METHOD_NAME_GROUP_INDEX)
			.skipTo(ETokenType.LPAREN);

	/** Entity subtypes for which no parameter errors should be reported */
	private static final Set<String> ANONYMOUS_FUNCTION_SUBTYPE_NAMES = Sets
			.newHashSet("anonymous method", "anonymous function", "lambda");

	/** Token type of the modifier */
	private final ETokenType modifier;

	/**
	 * The group index for the modified parameter inside the matches of
	 * {@link #modifiedParametersPattern}.
	 */
	private static final int PARAMETER_GROUP_INDEX = 0;

	/** Pattern to find the modified parameters */
	private TokenPattern modifiedParametersPattern;

	/** The index for the identifier inside the match */
	private final int identifierInMatchIndex = 0;

	/** Language of the file */
	protected ELanguage language;

	/**
	 * @param modifier
	 *            Token type of the modifier.
	 */
	protected NoParameterModifierBase(ETokenType modifier) {
		this.modifier = modifier;
	}

	@Override
	public void execute() throws CheckException {
		// Returning early is required: the pattern setup reads the first entity, which would fail
		// on an empty list.
		List<ShallowEntity> methodsAndDelegates = getMethodsAndDelegates();
		if (methodsAndDelegates.isEmpty()) {
			return;
		}

		// The pattern depends on the file's language, so it is rebuilt for every file before any
		// entity is matched.
		setModifiedParametersPatterBasedOnLanguage(methodsAndDelegates);

		for (ShallowEntity method : methodsAndDelegates) {
			// This filter is cheap and runs before the full pattern search. Entities whose own
			// start tokens lack the modifier cannot have a modified parameter.
			if (TokenStreamUtils.contains(method.ownStartTokens(), modifier)) {
				processEntity(method);
			}
		}
	}

	/**
	 * Gets all methods and delegates of the file. Delegates are the type
	 * entities with the subtype "delegate".
	 * 
	 * @return delegates, methods, extension methods etc.
	 * @throws CheckException
	 *             if no shallow entities could be parsed.
	 */
	protected List<ShallowEntity> getMethodsAndDelegates()
			throws CheckException {

		List<ShallowEntity> methods = ShallowEntityTraversalUtils
				.listEntitiesOfType(
						context.getAbstractSyntaxTree(getCodeViewOption()),
						EShallowEntityType.METHOD);
		List<ShallowEntity> delegates = ShallowEntityTraversalUtils
				.listEntitiesOfTypesWithSubtypes(
						context.getAbstractSyntaxTree(getCodeViewOption()),
						EnumSet.of(EShallowEntityType.TYPE),
						Set.of("delegate"));

		List<ShallowEntity> methodsAndDelegates = new ArrayList<>();
		methodsAndDelegates.addAll(methods);
		methodsAndDelegates.addAll(delegates);

		return methodsAndDelegates;
	}

	/**
	 * Sets {@link #modifiedParametersPattern} depending on the language of the
	 * file. Group 0 of the pattern starts with the modified parameter.
	 */
	protected void setModifiedParametersPatterBasedOnLanguage(
			List<ShallowEntity> entities) {
		// All entities come from the same file, so the first entity's token stream gives the
		// language for all of them.
		language = TokenStreamUtils
				.getLanguage(entities.get(0).getAllTokensOfFile());

		// Without a known language, the pattern field is left as it was.
		if (language == null) {
			return;
		}

		switch (language) {
		case PLSQL:
			// In PLSQL the name comes before the modifier. Group 0 spans both tokens, so its first
			// token is the parameter name.
			modifiedParametersPattern = new TokenPattern().sequence(
					// example: (param OUT ...)
					ETokenType.IDENTIFIER, modifier).group(PARAMETER_GROUP_INDEX);
			break;

		// In ESQL the modifier comes first. Group 0 covers only the identifier, so its first token
		// is again the parameter name.
		case ESQL:
			modifiedParametersPattern = new TokenPattern().sequence(
					// example: (OUT param ...)
					modifier).sequence(ETokenType.IDENTIFIER).group(PARAMETER_GROUP_INDEX);

			break;

		// The type is either a dotted identifier chain or, as a fallback, a run without comma or
		// closing parenthesis, such as a generic type. Group 0 is the identifier right after the
		// type. Requiring a comma or `)` next keeps the match on a single parameter.
		case CS:
			modifiedParametersPattern = new TokenPattern()
			// example: (ref/out/params/this/in SomeType ...)
					.sequence(modifier)

					// example 1: (... @type ...)
					.alternative(
							// Example 1.1: (... Namespace.namespace.Type ...)
							new TokenPattern()
									.sequence(CsShallowParser.VALID_IDENTIFIERS)
									.repeated(ETokenType.DOT,
											CsShallowParser.VALID_IDENTIFIERS),
							// Example 1.2: (... Outer.Generic<In> ...)
							new TokenPattern().regex("[^,)]+"))

					// example: (... type @param ...)
					.sequence(CsShallowParser.VALID_IDENTIFIERS).group(PARAMETER_GROUP_INDEX)

					// followed by a comma or the closing parenthesis
					.alternative(new TokenPattern().sequence(ETokenType.COMMA),
							new TokenPattern().sequence(ETokenType.RPAREN));
			break;
		// No pattern is set for other languages.
		default:
			LogManager.getLogger().error("Language '{}' not supported!",
					language.getReadableName());
		}

	}

	/**
	 * Creates a finding for each {@link #modifier} parameter of the given
	 * method or delegate.
	 */
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Lambdas and anonymous methods have no name to report and are skipped.
		if (ANONYMOUS_FUNCTION_SUBTYPE_NAMES.contains(entity.getSubtype())) {
			return;
		}

		// out parameters of extern methods are not reported
		if (modifier == ETokenType.OUT && TokenStreamUtils
				.contains(entity.ownStartTokens(), ETokenType.EXTERN)) {
			return;
		}

		// There is one entry per modified parameter. Duplicates are kept, so each occurrence gives
		// its own finding.
		List<String> modifiedParameters = getModifiedTokens(entity).stream()
				.map(IToken::getText).toList();

		// The method name is the identifier that precedes the parameter list. For `void Foo(out
		// int x)`, group 1 holds `Foo`.
		TokenPatternMatch methodDeclaration = METHOD_DECLARATION_PATTERN
				.findFirstMatch(entity.ownStartTokens());

		// Every method or delegate declaration is expected to contain an identifier followed by
		// `(`.
		CCSMAssert.isNotNull(methodDeclaration);

		String methodName = methodDeclaration
				.getMatchGroup(METHOD_NAME_GROUP_INDEX).get(0).getTokens()
				.get(identifierInMatchIndex).getText();

		// All findings for one entity share the location of its first line. The message shows the
		// modifier as lowercase, for example `out`.
		for (String parameter : modifiedParameters) {
			String message = String.format("Avoid `%s` for parameter `%s` in "
					+ "method `%s`", modifier.name().toLowerCase(), parameter,
					methodName);

			buildFinding(message, buildLocation().forEntityFirstLine(entity))
					.createAndStore();
		}
	}

	/**
	 * @param entity
	 *            A method or delegate entity.
	 * @return The tokens of all parameters with the {@link #modifier}.
	 */
	protected List<IToken> getModifiedTokens(ShallowEntity entity) {
		// Index 0 of group 0 is the parameter name in every language pattern set above.
		return modifiedParametersPattern.findAll(entity.ownStartTokens())
				.stream()

				.map(match -> match.getMatchGroup(PARAMETER_GROUP_INDEX).get(0)
						.getTokens().get(identifierInMatchIndex))
				.toList();
	}

}
