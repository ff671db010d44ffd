/*
 * Reports each Java or C# class whose name ends with "exception" in any letter case but whose
 * header has no parent type named like an exception. execute keeps only type entities of subtype
 * "class", and processEntity first checks the name, then searches the class's own header tokens
 * with PARENT_CLASS_EXCEPTION_PATTERN. If nothing matches, a finding is placed on the first
 * identifier token of the header.
 */
package eu.galriro.check.java;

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
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

import org.conqat.lib.commons.collections.UnmodifiableList;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Reports classes whose name ends with "exception" but which do not extend an
 * exception type.
 */
@Check(id = "cqse-class-named-exception-should-extend-exception", languages = { ELanguage.JAVA, ELanguage.CS }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ClassNamedExceptionShouldExtendExceptionCheck extends CheckImplementationBase {
	/**
	 * Pattern to find the hierarchy of the class definition extends and implements
	 * part.
	 */
	private static final TokenPattern PARENT_CLASS_EXCEPTION_PATTERN = TokenPattern.of()
			.alternative(LanguageFeatureParser.JAVA.classExtendsPattern(), LanguageFeatureParser.CS.classExtendsPattern())
			.repeated(ETokenType.IDENTIFIER, ETokenType.DOT).regex("\\w*([eE]xception)|Throwable\\w*");

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.TYPE);

		for (ShallowEntity type : types) {
			// Interfaces, enums and other type subtypes are not checked.
			if ("class".equals(type.getSubtype())) {
				processEntity(type);
			}
		}
	}

	private void processEntity(ShallowEntity typeEntity) {
		// Case-insensitive: "ParseEXCEPTION" is checked, "ExceptionHandler" is not, and an unnamed
		// type is skipped.
		if (typeEntity.getName() == null || !StringUtils.endsWithIgnoreCase(typeEntity.getName(), "exception")) {
			return;
		}

		UnmodifiableList<IToken> classDefinitionTokens = typeEntity.ownStartTokens();
		// The pattern needs an extends clause in Java or C# form, optional qualifier segments like
		// "java.lang.", then a name ending in Exception or exception or starting with Throwable:
		// "extends java.lang.RuntimeException" matches, "extends Base" does not.
		TokenPatternMatch match = PARENT_CLASS_EXCEPTION_PATTERN.findFirstMatch(classDefinitionTokens);

		if (match == null) {
			// The finding sits on the first identifier token of the class header rather than on
			// the whole class.
			IToken findingLocation = classDefinitionTokens
					.get(TokenStreamUtils.firstTokenMatching(classDefinitionTokens, ETokenType.IDENTIFIER));

			buildFinding("`" + typeEntity.getName() + "` should inherit from `Exception` or subclass",
					buildLocation().forToken(findingLocation)).createAndStore();
		}
	}
}
