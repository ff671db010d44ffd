package eu.galriro.check.java;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

/** Finds JUnit tests (methods and classes) disabled by JUnit 4's "@Ignore" or JUnit 5's "@Disabled". */
public final class DisabledJunitCheckUtils {

	/** The annotations that disable tests, by simple name. */
	private static final Map<String, String> DISABLING_ANNOTATIONS = Map.of("Ignore", "org.junit.Ignore", "Disabled",
			"org.junit.jupiter.api.Disabled");

	/**
	 * Always throws, so the class cannot be instantiated, not even by reflection.
	 */
	private DisabledJunitCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the methods and types among the entities (and their descendants) that are disabled by a JUnit
	 * annotation. The annotation must be imported or written qualified.
	 */
	public static List<DisabledJUnitCheck> findDisabledJunitTests(List<ShallowEntity> entities) {
		List<DisabledJUnitCheck> disabledTests = new ArrayList<>();
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfTypes(entities,
				Set.of(EShallowEntityType.METHOD, EShallowEntityType.TYPE))) {
			for (ShallowEntity annotation : CLikeLanguageFeatureParserBase.getAnnotations(entity)) {
				// The lookup is by simple name, so "Ignore" and "org.junit.Ignore" both map to
				// org.junit.Ignore, and any other annotation yields null.
				String qualifiedName = DISABLING_ANNOTATIONS.get(StringUtils.getLastPart(annotation.getName(), '.'));
				// The simple name alone would accept any annotation called Ignore or Disabled, so
				// the qualified name is also checked on the entity.
				if (qualifiedName != null
						&& CLikeLanguageFeatureParserBase.hasAnnotation(entity, Set.of(qualifiedName))) {
					// Each matching annotation adds one entry, so an entity carrying both Ignore
					// and Disabled is listed twice.
					disabledTests.add(new DisabledJUnitCheck(annotation.getName(), entity, getRationale(annotation)));
				}
			}
		}
		return disabledTests;
	}

	/** Returns the rationale given as argument of the annotation, or null if it has none or an empty one. */
	private static @Nullable String getRationale(ShallowEntity annotation) {
		List<IToken> arguments = TokenStreamUtils.tokensBetweenWithNesting(annotation.ownStartTokens(),
				ETokenType.LPAREN, ETokenType.RPAREN);
		if (TokenStreamUtils.startsWith(arguments, ETokenType.IDENTIFIER, ETokenType.EQ)) {
			// Dropping the element name and "=" makes @Ignore(value = "slow") give the same
			// rationale as @Ignore("slow").
			arguments = arguments.subList(2, arguments.size());
		}
		StringBuilder rationale = new StringBuilder();
		// Literals lose their quotes and "+" is dropped, so "too " + "slow" gives "too slow".
		// Other tokens, such as a constant name, are appended as written.
		for (IToken token : arguments) {
			if (token.getType() == ETokenType.STRING_LITERAL) {
				rationale.append(StringUtils.removeDoubleQuotes(token.getText()));
			} else if (token.getType() != ETokenType.PLUS) {
				rationale.append(token.getText());
			}
		}
		// A whitespace-only reason such as @Ignore(" ") also gives null.
		if (rationale.toString().isBlank()) {
			return null;
		}
		return rationale.toString();
	}

	/**
	 * A test disabled by an annotation.
	 *
	 * @param annotation
	 *            the name of the annotation as written, e.g. "Ignore"
	 * @param entity
	 *            the disabled method or type
	 * @param rationale
	 *            the reason given in the annotation, or null if there is none
	 */
	public record DisabledJUnitCheck(String annotation, ShallowEntity entity, @Nullable String rationale) {
	}
}
