package eu.galriro.check.swift;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;
import java.util.Set;

/**
 * Finds explicit <code>internal</code> access modifiers on declarations that are
 * already internal by default.
 * 
 * <p>
 * <b>Examples:</b>
 * <pre><code>
 * class Foo { ... }                       // internal by default
 * internal class Foo { ... }              // redundant
 *
 * public private(set) var x: Int          // only setter restricted
 * internal(set) public var x: Int         // not redundant: restricts the setter of a public property
 * </code></pre>
 * 
 */
@Check(
	id = "cqse-redundant-internal-modifier-swift",
	languages = { ELanguage.SWIFT },
	parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class SwiftRedundantInternalModifierCheck extends CheckImplementationBase {

	public static final String NAME = "Redundant `internal` access modifier (Swift)";

	/**
	 * The {@link ShallowEntity#getSubtype()} values that indicate a variable
	 * declaration.
	 */
	private static final Set<String> VARIABLE_SUBTYPES = Set.of("attribute", "constant");

	// Index of the capture group that holds the `internal` token in both patterns below.
	private static final int INTERNAL_TOKEN_GROUP = 0;

	// `(set)` — matcher for SETTER_ACCESS_CLAUSE.
	private static final TokenPattern SETTER_ACCESS_CLAUSE = TokenPattern.of()
		.sequence(ETokenType.LPAREN, ETokenType.SET, ETokenType.RPAREN);

	// `internal` (including `internal(set)`) — used when the getter is already internal,
	// removing the whole modifier makes no difference.
	private static final TokenPattern INTERNAL_MODIFIER = TokenPattern.of()
		.sequence(ETokenType.INTERNAL).group(INTERNAL_TOKEN_GROUP);

	// `internal` not followed by `(set)` — used when the getter is broader,
	// since `internal(set)` then restricts the setter and is not redundant.
	private static final TokenPattern INTERNAL_MODIFIER_EXCLUDING_SETTER = TokenPattern.of()
		.sequence(ETokenType.INTERNAL).group(INTERNAL_TOKEN_GROUP)
		.notFollowedBy(SETTER_ACCESS_CLAUSE);

	// public, open and package are broader than internal access modifier.
	private static final ITokenMatcher BROADER_THAN_INTERNAL_ACCESS_MODIFIER = ITokenMatcher
		.anyOfType(ETokenType.OPEN, ETokenType.PUBLIC, ETokenType.PACKAGE);

	// public, open, package, private and fileprivate are explicit access modifiers excluding
	// internal.
	private static final ITokenMatcher NON_INTERNAL_ACCESS_MODIFIER = ITokenMatcher
		.anyOfType(ETokenType.OPEN, ETokenType.PUBLIC, ETokenType.PACKAGE, ETokenType.PRIVATE,
			ETokenType.FILEPRIVATE);

	// An extension that pins an explicit access modifier in its header, e.g.
	// `public extension Foo { ... }`. Also matches `private extension Foo` and
	// `fileprivate extension Foo`. Members of such an extension inherit
	// THAT modifier by default. An explicit `internal` member CHANGES the access,
	// so it is not redundant.
	private static final TokenPattern EXTENSION_WITH_EXPLICIT_ACCESS_MODIFIER = TokenPattern.of()
		.sequence(NON_INTERNAL_ACCESS_MODIFIER, ETokenType.EXTENSION);

	@CheckOption(
		name = NAME + ": Top-level declarations only",
		description = "If enabled, only top-level declarations (classes, structs, enums, etc.) are checked. "
			+ "If disabled, all declarations including nested members are checked.")
	private boolean topLevelOnly = false;

	@Override
	public void execute() throws CheckException {
		// Every entity in the tree is visited, nested ones included; the filter alone decides
		// which are checked.
		ShallowEntityTraversalUtils.getAllEntities(context.getAbstractSyntaxTree(getCodeViewOption()))
			.stream()
			.filter(this::shouldCheckEntity)
			.forEach(this::reportInternalModifier);
	}

	/**
	 * Checks if the entity should be checked for access modifiers.
	 */
	private boolean shouldCheckEntity(ShallowEntity entity) {
		if (topLevelOnly) {
			ShallowEntity parent = entity.getParent();
			// A declaration without a parent, or one directly under the module, counts as top
			// level; anything nested under a type, method or extension is skipped.
			if (parent != null && parent.getType() != EShallowEntityType.MODULE) {
				return false;
			}
		}
		return isEntityWithAccessModifier(entity);
	}

	/**
	 * Checks whether the given entity is a type that can have an access modifier.
	 */
	private static boolean isEntityWithAccessModifier(ShallowEntity entity) {
		return switch (entity.getType()) {
			case TYPE, METHOD -> true;
			case ATTRIBUTE -> VARIABLE_SUBTYPES.contains(entity.getSubtype());
			case META -> "type alias".equals(entity.getSubtype());
			// Local variables are included so an `internal` written on them is still reported.
			case STATEMENT -> "local variable".equals(entity.getSubtype());
			default -> false;
		};
	}

	/**
	 * Reports the redundant {@code internal} access modifier for the given entity if present.
	 */
	private void reportInternalModifier(ShallowEntity entity) {
		// Inside `public extension Foo`, members default to public, so an explicit `internal`
		// changes access and is skipped before any token matching.
		if (isMemberOfExtensionWithExplicitAccessModifier(entity)) {
			return;
		}

		// Only the entity's own start tokens are searched, so an `internal` on a nested member
		// never produces a finding for its enclosing type.
		List<IToken> startTokens = entity.ownStartTokens();

		// Without a broader modifier on the declaration, even `internal(set)` is redundant,
		// because the setter is already as wide as the internal getter.
		TokenPattern redundantInternalPattern = INTERNAL_MODIFIER;
		boolean hasBroaderGetter = startTokens.stream()
			.anyMatch(BROADER_THAN_INTERNAL_ACCESS_MODIFIER::matches);
		// With `public internal(set) var x`, the getter is public and `internal(set)` narrows only
		// the setter, so it must not be reported; a bare `internal` is still matched.
		if (hasBroaderGetter) {
			redundantInternalPattern = INTERNAL_MODIFIER_EXCLUDING_SETTER;
		}

		// Only the first match is reported, giving at most one finding per declaration.
		TokenPatternMatch match = redundantInternalPattern.findFirstMatch(startTokens);
		if (match == null) {
			return;
		}
		// The group always holds exactly the one INTERNAL token, so getFirst cannot fail once a
		// match exists; the finding points at that keyword, not the whole declaration.
		IToken internalToken = match.groupTokens(INTERNAL_TOKEN_GROUP).getFirst();

		buildFinding("Redundant `internal` modifier: " + entity.getName(), buildLocation().forToken(internalToken))
			.createAndStore();
	}

	/**
	 * Checks whether the given entity is a member of an extension with an explicit
	 * access modifier. Such members inherit that modifier by default — an `internal` keyword
	 * would change the member's access and is more intentional than redundant.
	 */
	private static boolean isMemberOfExtensionWithExplicitAccessModifier(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		if (parent == null) {
			return false;
		}
		// Only the parent's own start tokens are searched, so access modifiers on outer ancestors
		// are not considered; `matchesAnywhere` lets attributes or other modifiers precede the
		// modifier keyword.
		return EXTENSION_WITH_EXPLICIT_ACCESS_MODIFIER.matchesAnywhere(parent.ownStartTokens());
	}
}
