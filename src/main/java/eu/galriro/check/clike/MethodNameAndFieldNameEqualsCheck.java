/*
 * Reports names that a type uses both for a method and for a field. execute fetches the feature
 * parser for the file's language, then processEntity groups each type's direct method and
 * attribute children by name and intersects the two key sets. Each shared name yields one finding
 * at the first field with that name. The exception is when the option is on, the first method and
 * first field with that name are both boolean, and the name has a boolean prefix followed by an
 * upper-case letter.
 */
package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.markup.MarkupUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Checks that no method and field in a class has the same name.
 */
@Check(id = "cqse-method-name-and-field-name-equals", languages = { ELanguage.CS, ELanguage.JAVA }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MethodNameAndFieldNameEqualsCheck extends CheckImplementationBase {

	/** Whether boolean fields and methods with prefixed matching names are allowed. */
	@CheckOption(name = "Allow matching names for boolean fields and methods", description = "If enabled, the check ignores matching boolean ield and method names prefixed with standard indicators (is, has, can, should).")
	private boolean allowEqualBooleanMethodAndFieldName = false;

	private static final String FINDING_MESSAGE = "The name %s is used as method name and field name";

	/**
	 * Prefixes indicating boolean field and method names.
	 */
	private static final List<String> BOOLEAN_PREFIXES = Stream.of("is", "has", "can", "should")
			.flatMap(prefix -> Stream.of(prefix, StringUtils.capitalize(prefix))).toList();

	@Nullable
	private CLikeLanguageFeatureParserBase parser;
	
	/**
	 * Pattern matching a type that is boolean in Java or bool in C#.
	 */
	private static final TokenPattern BOOLEAN_TYPE_PATTERN = TokenPattern.of().
														 alternative(ETokenType.BOOLEAN, ETokenType.BOOL);

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.TYPE);

		// The parser must be set here before processEntity runs, because the boolean type checks
		// use it; orElseThrow throws NoSuchElementException if the language has no parser.
		parser = (CLikeLanguageFeatureParserBase) CLikeLanguageFeatureParserBase.getInstance(context.getLanguage())
				.orElseThrow();

		for (ShallowEntity type : types) {
			processEntity(type);
		}
	}

	/**
	 * Find methods and fields with equal names.
	 */
	private void processEntity(ShallowEntity entity) {
		// Nameless children are filtered out because groupingBy throws on a null key; each list
		// keeps the children's order, so getFirst picks the earliest declaration.
		Map<String, List<ShallowEntity>> methodEntitiesByName = entity.getChildrenOfType(EShallowEntityType.METHOD)
				.stream().filter(child -> child.getName() != null)
				.collect(Collectors.groupingBy(ShallowEntity::getName));
		Map<String, List<ShallowEntity>> attributeEntitiesByName = entity.getChildrenOfType(EShallowEntityType.ATTRIBUTE)
				.stream().filter(child -> child.getName() != null)
				.collect(Collectors.groupingBy(ShallowEntity::getName));

		// Each shared name is reported once, however many overloads or fields carry it.
		Set<String> equalNames = CollectionUtils.intersectionSet(methodEntitiesByName.keySet(),
				attributeEntitiesByName.keySet());

		for (String equalName : equalNames) {
			ShallowEntity method = methodEntitiesByName.get(equalName).getFirst();
			ShallowEntity attribute = attributeEntitiesByName.get(equalName).getFirst();
			// With the option on, a boolean field isOpen and a method boolean isOpen() are
			// skipped, but a field named "is" is still reported because hasBooleanPrefix needs a
			// character after the prefix.
			if (allowEqualBooleanMethodAndFieldName && isBooleanMethod(method) && isBooleanAttribute(attribute)
					&& hasBooleanPrefix(equalName)) {
				continue;
			}
			
			buildFinding(String.format(FINDING_MESSAGE, MarkupUtils.formatAsSourceCode(equalName)),
					buildLocation().forEntity(attributeEntitiesByName.get(equalName).getFirst())).createAndStore();
		}
	}

	private static boolean hasBooleanPrefix(String name) {
		for (String prefix : BOOLEAN_PREFIXES) {
			// The length check keeps charAt in range; for "isOpen" the character after "is" is
			// 'O', so this returns true, while "island" fails at 'l'.
			if (name.startsWith(prefix) && name.length() != prefix.length()) {
				// the prefix must be followed by an upper case character
				char nextChar = name.charAt(prefix.length());
				if (Character.isUpperCase(nextChar)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isBooleanMethod(ShallowEntity entity) {
		List<IToken> returnType = parser.getMethodReturnType(entity);
		// matchFully needs the return type to be exactly one boolean or bool token, so any extra
		// token, such as array brackets, makes this false.
		return BOOLEAN_TYPE_PATTERN.matchFully(returnType) != null;
	}

	private boolean isBooleanAttribute(ShallowEntity attribute) {
		List<IToken> fieldTokens = attribute.ownStartTokens();
		// The declared type is taken from the field's own start tokens and then matched in the
		// same way as a method return type.
		List<IToken> fieldType = parser.getBaseTypeTokens(fieldTokens);
		return BOOLEAN_TYPE_PATTERN.matchFully(fieldType) != null;
	}

}
