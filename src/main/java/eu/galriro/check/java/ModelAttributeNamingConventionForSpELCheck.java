/*
 * Reports string keys given to Spring `Model` attribute methods when the key is not a plain
 * identifier: letters, digits, `_` or `$`, and not starting with a digit. `execute` first fills a
 * table of attributes that are initialised with such non-conforming string literals. It then
 * checks the key of each two-argument `addAttribute` call and the keys inside each one-argument
 * `addAllAttributes` call, whether they come from a `Map.of` or from `Map.entry` calls. A key that
 * is a string literal is tested directly, and a key that is a lone identifier is looked up in the
 * table. The resolver fields and the table are set at the start of `execute` and must exist before
 * any check method runs.
 */
package eu.galriro.check.java;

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
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.JavaMethodCallMatcher;
import eu.galriro.check.framework.util.JavaMethodCallMatcher.MethodCall;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.conqat.lib.commons.markup.MarkupUtils;

/**
 * Finding for attribute names which do not follow the Spring Expression Language
 * naming convention.
 */
@Check(id = "java:S6806", languages = {
		ELanguage.JAVA }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION })
public class ModelAttributeNamingConventionForSpELCheck extends CheckImplementationBase {

	// Matches only `addAttribute` calls with exactly two arguments, so the first argument is
	// always the attribute key.
	private static final JavaMethodCallMatcher ADD_ATTRIBUTE_MATCHER = JavaMethodCallMatcher.create()
			.onTypes("org.springframework.ui.Model")
			.withTargetMethodNames("addAttribute")
			.withParameterCount(2, 2);

	// Exactly one argument, the map whose keys are then searched for `Map.of` or `Map.entry`
	// calls.
	private static final JavaMethodCallMatcher ADD_ALL_ATTRIBUTES_MATCHER = JavaMethodCallMatcher.create()
			.onTypes("org.springframework.ui.Model")
			.withTargetMethodNames("addAllAttributes")
			.withParameterCount(1, 1);

	// The whole name must look like an identifier: `userName` and `$x` pass, while `user-name` and
	// `1st` fail.
	private static final Pattern NAMING_CONVENTION_PATTERN = Pattern.compile("^[a-zA-Z_$][a-zA-Z0-9_$]*$");

	// No argument count is set, so `Map.of` with any number of key/value pairs is matched.
	private static final JavaMethodCallMatcher MAP_OF_MATCHER = JavaMethodCallMatcher.create()
			.onTypes("java.util.Map")
			.withTargetMethodNames("of");

	private static final JavaMethodCallMatcher MAP_ENTRY_MATCHER = JavaMethodCallMatcher.create()
			.onTypes("java.util.Map")
			.withTargetMethodNames("entry")
			.withParameterCount(2);

	// Matches `= "literal" ;` in an attribute's start tokens, and group 0 keeps those three tokens
	// so that index 1 is the literal.
	private static final TokenPattern INIT_WITH_STRING_PATTERN = TokenPattern.of()
			.sequence(ETokenType.EQ, ETokenType.STRING_LITERAL, ETokenType.SEMICOLON).group(0);

	/** Finding message. */
	private static final String FINDING_MESSAGE = " does not match naming convention";

	private JavaImportSensitiveTypeResolver typeResolver;

	private ITypeResolution typeResolution;

	// Maps an attribute's name to its raw literal text, quotes included, and holds only literals
	// that fail the pattern; the quoted text is reused in the finding message.
	private Map<String, String> attributeNamesToStringLiteral;

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Both resolvers must be set before any matcher `find` call below.
		typeResolver = new JavaImportSensitiveTypeResolver(context.getRootEntity(getCodeViewOption()));
		typeResolution = context.getTypeResolution(getCodeViewOption());
		// Must run before the key checks, because `checkIdentifier` reads the table it builds.
		resolveAttributes();

		for (JavaMethodCallMatcher.MethodCall addAttributeCall : ADD_ATTRIBUTE_MATCHER.find(context, typeResolver)) {
			List<IToken> key = addAttributeCall.parameters().getFirst();
			checkNamingConvention(key);
		}

		for (JavaMethodCallMatcher.MethodCall addAllAttributesCall : ADD_ALL_ATTRIBUTES_MATCHER.find(context, typeResolver)) {
			// Both lookups run on every call, so a single `addAllAttributes` can yield findings
			// from both.
			checkAddAllAttributesMapOf(addAllAttributesCall);
			checkAddAllAttributesMapEntry(addAllAttributesCall);
		}
	}

	/**
	 * Creates a Map([attributeName]: [initialization string] and
	 * saves attributes which do not match the naming convention.
	 */
	private void resolveAttributes() throws CheckException {
		attributeNamesToStringLiteral = new HashMap<>();
		List<ShallowEntity> attributes = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
				context.getAbstractSyntaxTree(getCodeViewOption()), EnumSet.of(EShallowEntityType.ATTRIBUTE),
				Set.of("attribute"));

		for (ShallowEntity attribute : attributes) {
			// Only attributes initialised directly with a single literal qualify: `String KEY =
			// "a-b";` matches, but `String KEY = P + "x";` does not.
			TokenPatternMatch firstMatch = INIT_WITH_STRING_PATTERN.findFirstMatch(attribute.ownStartTokens());
			if (firstMatch == null) {
				continue;
			}
			String text = firstMatch.groupTokens(0).get(1).getText();
			// `substring` drops the surrounding quotes, so the literal `"a-b"` is tested as `a-b`,
			// which fails and is stored.
			if (!NAMING_CONVENTION_PATTERN.matcher(text.substring(1, text.length() - 1)).matches()) {
				attributeNamesToStringLiteral.put(attribute.getName(), text);
			}
		}
	}

	/** Checks the keys passed to a {@code Map.of} call inside the given call. */
	private void checkAddAllAttributesMapOf(MethodCall addAllAttributesCall) throws CheckException {
		List<MethodCall> matches = MAP_OF_MATCHER.find(addAllAttributesCall.entity(), typeResolution, typeResolver);
		// Works only when exactly one `Map.of` is found inside the call; with none or several,
		// nothing is checked.
		if (matches.size() != 1) {
			return;
		}

		// Keys sit at even indexes: `Map.of(k1, v1, k2, v2)` checks indexes 0 and 2.
		for (int i = 0; i < matches.getFirst().parameters().size(); i += 2) {
			checkNamingConvention(matches.getFirst().parameters().get(i));
		}
	}

	/** Checks the keys passed to {@code Map.entry} calls inside the given call. */
	private void checkAddAllAttributesMapEntry(MethodCall addAllAttributesCall) throws CheckException {
		List<MethodCall> matches = MAP_ENTRY_MATCHER.find(addAllAttributesCall.entity(), typeResolution, typeResolver);
		for (MethodCall entryMatch : matches) {
			// The matcher already asks for two arguments, and this guard also skips any entry
			// whose split arguments do not number two.
			if (entryMatch.parameters().size() != 2) {
				continue;
			}

			checkNamingConvention(entryMatch.parameters().getFirst());
		}
	}

	/**
	 * Adds a finding for the given token if its parameter does not match the
	 * naming convention.
	 */
	private void checkNamingConvention(List<IToken> tokens) throws CheckException {
		// Only single-token keys are checked, so `P + "x"` or a qualified `Keys.NAME` is skipped.
		if (tokens.size() != 1) {
			return;
		}

		IToken token = tokens.getFirst();
		// An identifier key is reported only if it names an attribute recorded by
		// `resolveAttributes`.
		if (token.getType() == ETokenType.IDENTIFIER) {
			checkIdentifier(token);
		} else if (token.getType() == ETokenType.STRING_LITERAL) {
			String text = token.getText();

			// Strips the quotes the same way as `resolveAttributes`, e.g. `"my.key"` is tested as
			// `my.key` and fails.
			if (!NAMING_CONVENTION_PATTERN.matcher(text.substring(1, text.length() - 1)).matches()) {
				buildFinding(MarkupUtils.formatAsSourceCode(text) + FINDING_MESSAGE, buildLocation().forToken(token)).createAndStore();
			}
		}
	}

	/**
	 * Checks if the given token is equal to any attribute which does not match the
	 * naming convention. If it does, it adds a new finding.
	 */
	private void checkIdentifier(IToken token) throws CheckException {
		// A null result means the name is not a recorded non-conforming constant, so no finding is
		// made.
		String attributeValue = attributeNamesToStringLiteral.get(token.getText());
		if (attributeValue != null) {
			buildFinding(MarkupUtils.formatAsSourceCode(attributeValue) + FINDING_MESSAGE, buildLocation().forToken(token)).createAndStore();
		}
	}
}
