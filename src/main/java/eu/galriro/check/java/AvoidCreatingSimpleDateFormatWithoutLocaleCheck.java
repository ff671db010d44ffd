/*
 * Reports each `SimpleDateFormat` constructor call that does not pass a `Locale` as its second
 * argument. The file is skipped when it does not use the imported type; otherwise a matcher finds
 * the constructor calls and, for two-argument calls, `typeIsLocale` decides whether the second
 * argument is a `Locale`.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.JavaExpressionTypeExtractor;
import eu.galriro.check.framework.util.JavaMethodCallMatcher;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Optional;

/**
 * Checks if there are any constructor calls of SimpleDateFormat without Locale
 * as parameter.
 * 
 */
@Check(id = "cqse-avoid-creating-simple-date-format-without-locale", languages = {
		ELanguage.JAVA }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION })
public class AvoidCreatingSimpleDateFormatWithoutLocaleCheck extends CheckImplementationBase {

	private static final String SIMPLE_DATE_FORMAT_FULL_CLASS_NAME = "java.text.SimpleDateFormat";

	private static final String LOCALE_FULL_CLASS_NAME = "java.util.Locale";
	private static final String FINDING_MESSAGE = "`SimpleDateFormat` constructor should specify `Locale`";

	private static final JavaMethodCallMatcher SIMPLE_DATE_CONSTRUCTOR_MATCHER = JavaMethodCallMatcher.create()
			.onTypes(SIMPLE_DATE_FORMAT_FULL_CLASS_NAME).constructors();

	@Override
	public void execute() throws CheckException {
		// This early return avoids building the type resolver for files that never refer to
		// `java.text.SimpleDateFormat`.
		if (!LanguageFeatureParser.JAVA.usesImportedType(getRootChildren(), SIMPLE_DATE_FORMAT_FULL_CLASS_NAME)) {
			return;
		}
		JavaImportSensitiveTypeResolver typeResolver = new JavaImportSensitiveTypeResolver(
				context.getRootEntity(getCodeViewOption()));
		for (JavaMethodCallMatcher.MethodCall simpleDateInstantiation : SIMPLE_DATE_CONSTRUCTOR_MATCHER.find(context,
				typeResolver)) {
			// Only two-argument calls can pass: `new SimpleDateFormat("yyyy", Locale.GERMANY)` is
			// accepted, while `new SimpleDateFormat("yyyy")` or `new SimpleDateFormat(p, symbols)`
			// is reported.
			if (simpleDateInstantiation.parameters().size() == 2
					&& typeIsLocale(simpleDateInstantiation.entity(), simpleDateInstantiation.parameters().get(1), typeResolver)) {
				continue;
			}

			buildFinding(FINDING_MESSAGE, buildLocation().forToken(simpleDateInstantiation.token())).createAndStore();
		}
	}

	// Compares the inferred type with `java.util.Locale` exactly. Only when no type can be
	// inferred does it fall back to the text: any argument whose tokens contain `locale` or
	// `Locale`, such as `userLocale` or `getLocale()`, is accepted.
	private boolean typeIsLocale(ShallowEntity statement, List<IToken> tokens,
		JavaImportSensitiveTypeResolver typeResolver) throws CheckException {
		Optional<JavaExpressionTypeExtractor.InferTypeResult> parameterType = JavaExpressionTypeExtractor.inferExpressionResultType(statement,
				tokens, context.getTypeResolution(getCodeViewOption()), typeResolver);

		if (parameterType.isPresent()) {
			return parameterType.get().inferredType().equals(LOCALE_FULL_CLASS_NAME);
		}

		return TokenStreamTextUtils.concatTokenTexts(tokens).matches(".*[Ll]ocale.*");
	}

}
