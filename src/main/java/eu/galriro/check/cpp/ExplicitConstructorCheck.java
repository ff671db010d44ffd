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

/** Find not explicit declared constructors. */
@Check(id = "cqse-explicit-constructor", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI }, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ExplicitConstructorCheck extends CheckImplementationBase {

	/** A language specific regular expression which matches to list initializer. */
	private static final Pattern LIST_INIT_PATTERN = Pattern.compile(".*?(std::)?initializer_list.*?");


	// Only direct children of each type are looked at, so constructors defined outside the class
	// body are not checked here.
	@Override
	public void execute() throws CheckException {
		// List all types in code
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.TYPE);

		// for each type, search for constructors
		for (ShallowEntity type : types) {
			for (ShallowEntity child : type.getChildren()) {
				if (child.getType().equals(EShallowEntityType.METHOD)) {
					if ("constructor declaration".equals(child.getSubtype())) {
						if (!constructorShouldBeIgnored(child)) {
							checkConstructor(child);
						}
					}
				}
			}
		}
	}

	/**
	 * Constructors that are marked as deleted should be ignored.
	 */
	private static boolean constructorShouldBeIgnored(ShallowEntity constructor) {
		// Deleted constructors cannot be called, so neither finding applies to them.
		return LanguageFeatureParser.CPP.isCpp11DeletedFunctionOrConstructor(constructor);
	}

	/** checks if the constructor should be detected */
	private void checkConstructor(ShallowEntity constructor) {
		List<List<IToken>> parameterList = LanguageFeatureParser.CPP.getSplitParameterTokens(constructor);
		String className = constructor.getParent().getName();
		// Constructors with several parameters are never asked to be explicit, but can still be
		// reported below if explicit and a copy, move or list constructor.
		boolean oneParameter = parameterList.size() == 1;
		boolean isExplicit = TokenStreamUtils.contains(constructor.ownStartTokens(), ETokenType.EXPLICIT);
		boolean isMove = LanguageFeatureParser.CPP.isMoveConstructor(parameterList, className);
		boolean isCopy = LanguageFeatureParser.CPP.isCopyConstructor(parameterList, className);
		boolean isListInit = isListInitializer(parameterList);
		// Copy, move and initializer-list constructors are expected to stay non-explicit, so they
		// are exempt from the first rule and targeted by the second.
		boolean isAllowedType = isListInit || isMove || isCopy;

		// a constructor with one parameter that is not explicit should be detected
		if (oneParameter && !isExplicit) {
			if (!isAllowedType) {
				buildFinding("Constructor `" + className + "` should be declared explicit",
						buildLocation().forEntity(constructor)).createAndStore();
			}
		}

		// a constructor that is explicit and is one of the special cases should be detected
		if (isExplicit && isAllowedType) {
			buildFinding("Constructor `" + className + "` shouldn't be declared explicit",
					buildLocation().forEntity(constructor)).createAndStore();
		}
	}

	/** checks if the constructor is list initializing */
	private static boolean isListInitializer(List<List<IToken>> parameterList) {
		// Only a single parameter whose text contains initializer_list counts, with or without the
		// std:: prefix; the pattern matches anywhere in the concatenated parameter text.
		if (parameterList.size() == 1) {
			String tokensString = TokenStreamTextUtils.concatTokenTexts(parameterList.get(0));
			return LIST_INIT_PATTERN.matcher(tokensString).matches();
		}
		return false;
	}
}
