/*
 * Reports string arguments of `QueryParam` annotations on methods and fields that do not fully
 * match a configurable regular expression. Files with no import starting with the javax or jakarta
 * qualified name are skipped entirely. execute selects the entities and processEntity gathers
 * their tokens. getAnnotationParameterIndices locates the string literals between the annotation's
 * parentheses, and validateParameters matches each one against the pattern that initialize
 * compiled, which must happen before execute.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.lib.commons.markup.MarkupUtils;
import org.conqat.lib.commons.string.StringUtils;

/**
 * This check verifies that the parameter value of the QueryParam annotation or
 * fields annotated with QueryParam matches a given pattern (the default is
 * either empty or only letters and "-").
 */
@Check(id = "cqse-javax-ws-rs-query-param-value", languages = ELanguage.JAVA, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class JavaxWsRsQueryParamValueCheck extends CheckImplementationBase {

	private static final String FINDING_MESSAGE_TEMPLATE = "QueryParam parameter name %s does not match pattern %s";

	private static final String ANNOTATION_SIMPLE_NAME = "QueryParam";

	private static final String JAVAX_ANNOTATION_QUALIFIED_NAME = "javax.ws.rs.QueryParam";

	private static final String JAKARTA_ANNOTATION_QUALIFIED_NAME = "jakarta.ws.rs.QueryParam";

	@CheckOption(name = "QueryParam annotation parameter naming pattern", //
			description = "Regular expression pattern that parameter names must match.")
	private String expression = "(^$)|([a-zA-Z\\-]+)";

	private Pattern expressionPattern;

	@Override
	public void initialize() throws CheckException {
		super.initialize();
		expressionPattern = Pattern.compile(expression);
	}

	@Override
	public void execute() throws CheckException {
		// A file that uses the annotation without such an import produces no findings.
		if (!hasJavaxWsRsQueryParamImport()) {
			return;
		}

		List<ShallowEntity> selectedEntities = ShallowEntityTraversalUtils.listEntitiesOfTypes(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EnumSet.of(EShallowEntityType.METHOD, EShallowEntityType.ATTRIBUTE));

		// Only plain methods and plain attributes are processed; entities of other subtypes are
		// skipped.
		for (ShallowEntity selectedEntity : selectedEntities) {
			if (selectedEntity.getType() == EShallowEntityType.METHOD
					&& "method".equals(selectedEntity.getSubtype())) {
				processEntity(selectedEntity);
			}
			if (selectedEntity.getType() == EShallowEntityType.ATTRIBUTE
					&& "attribute".equals(selectedEntity.getSubtype())) {
				processEntity(selectedEntity);
			}
		}
	}

	/**
	 * Processes an entity. Creates a finding if required.
	 */
	private void processEntity(ShallowEntity entity) {
		List<IToken> tokens = new ArrayList<>();
		// field annotations aren't included in the tokens of the field itself
		if (entity.getType() == EShallowEntityType.ATTRIBUTE) {
			List<ShallowEntity> fieldAnnotations = LanguageFeatureParser.JAVA.getAnnotations(entity);
			for (ShallowEntity annotation : fieldAnnotations) {
				List<IToken> annotationTokens = annotation.ownStartTokens();
				tokens.addAll(annotationTokens);
			}
		}
		tokens.addAll(entity.ownStartTokens());

		List<Integer> parameterIndices = getAnnotationParameterIndices(tokens);
		validateParameters(entity, tokens, parameterIndices);
	}

	/**
	 * Check if a javax or jakarta QueryParam import is present in the root.
	 */
	private boolean hasJavaxWsRsQueryParamImport() throws CheckException {
		return !LanguageFeatureParser.JAVA.getImportsByPrefix(getRootChildren(),
				new String[] { JAVAX_ANNOTATION_QUALIFIED_NAME, JAKARTA_ANNOTATION_QUALIFIED_NAME }).isEmpty();
	}

	/** Get the indices of parameter tokens to the QueryParam annotation. */
	private static List<Integer> getAnnotationParameterIndices(List<IToken> tokens) throws AssertionError {
		List<Integer> atOperatorIndices = TokenStreamUtils.findAll(tokens, ETokenType.AT_OPERATOR);

		List<Integer> parameterIndices = new ArrayList<>();
		for (Integer index : atOperatorIndices) {

			int annotationStartIndex = index + 1;
			// The search starts at the `@` itself, so an annotation without parentheses takes the
			// next `(` in the list; for example in `@GET @QueryParam("a")` the text for `@GET`
			// becomes "GET@QueryParam", which fails the name test and is skipped.
			int lParenIndex = TokenStreamUtils.firstTokenMatching(tokens, index, ETokenType.LPAREN);

			// Skips an `@` that is the last token or that has no `(` after it.
			if (!(annotationStartIndex < tokens.size() && lParenIndex != -1)) {
				continue;
			}

			List<IToken> annotationTokens = tokens.subList(annotationStartIndex, lParenIndex);
			String annotationText = TokenStreamTextUtils.concatTokenTexts(annotationTokens);

			if (!hasAnnotationValidName(annotationText)) {
				continue;
			}

			int rParenIndex = TokenStreamUtils.firstTokenMatching(tokens, lParenIndex, ETokenType.RPAREN);

			if (rParenIndex == -1) {
				continue;
			}

			// Example: for `@QueryParam("page")` the tokens are `@`, `QueryParam`, `(`, `"page"`,
			// `)`, so the `@` is at 0, `(` at 2 and `)` at 4, and the literal at index 3 is added.
			parameterIndices
					.addAll(TokenStreamUtils.findAll(tokens, lParenIndex, rParenIndex, ETokenType.STRING_LITERAL));
		}
		return parameterIndices;
	}

	/**
	 * Check for a given entity and list of parameter tokens if any parameters don't
	 * match the pattern and create findings accordingly.
	 */
	private void validateParameters(ShallowEntity entity, List<IToken> tokens, List<Integer> parameterIndicies) {
		for (Integer index : parameterIndicies) {
			String value = tokens.get(index).getText();
			// The quotes are stripped so the pattern is applied to the literal's content only.
			value = StringUtils.removeDoubleQuotes(value);

			// matches() requires the whole value to match, not just a part of it.
			Matcher matcher = expressionPattern.matcher(value);
			if (!matcher.matches()) {
				String message = String.format(FINDING_MESSAGE_TEMPLATE, MarkupUtils.formatAsSourceCode(value),
						MarkupUtils.formatAsSourceCode(expression));
				// One finding is created for each failing literal, placed at the entity's first
				// line.
				buildFinding(message, buildLocation().forEntityFirstLine(entity)).createAndStore();
			}
		}
	}

	private static boolean hasAnnotationValidName(String annotationText) {
		// The comparison is exact, so a partly qualified name such as `rs.QueryParam` is not
		// recognised.
		return annotationText.equals(ANNOTATION_SIMPLE_NAME)
				|| annotationText.equals(JAVAX_ANNOTATION_QUALIFIED_NAME)
				|| annotationText.equals(JAKARTA_ANNOTATION_QUALIFIED_NAME);
	}

}
