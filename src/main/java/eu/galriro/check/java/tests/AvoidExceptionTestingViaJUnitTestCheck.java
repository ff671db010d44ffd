/*
 * Reports test methods whose test annotation has an expected parameter while the method body also
 * contains assertion calls. Each method entity goes through handleMethod. It finds the method's
 * first test annotation and takes the expected parameter text from that annotation's own start
 * tokens. It then scans the method's statements for identifiers starting with assert or Assert. A
 * finding is placed on the annotation only when both the expected parameter and an assertion are
 * present.
 */
package eu.galriro.check.java.tests;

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
import eu.galriro.check.framework.util.JavaLanguageFeatureParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Checks if there exist any assertions in methods that use <code>@Test</code>
 * annotations with <code>expected</code> annotation parameters
 */
@Check(id = "java:S5777", languages = { ELanguage.JAVA }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidExceptionTestingViaJUnitTestCheck extends CheckImplementationBase {
	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());

		// Each method is handled on its own, and no state is kept between calls.
		ShallowEntityTraversalUtils.listEntitiesOfType(ast, EShallowEntityType.METHOD)
				.forEach(this::handleMethod);
	}

	/** Searches for assertions in methods that use the testing via <code>expected</code> method */
	private void handleMethod(ShallowEntity method) {

		List<ShallowEntity> annotations = LanguageFeatureParser.JAVA.getAnnotations(method);

		// Only the first test annotation is examined, so any later test annotation on the same
		// method is ignored.
		Optional<ShallowEntity> testAnnotation = annotations.stream()
				.filter(JavaLanguageFeatureParser::isTestAnnotation)
				.findFirst();
		if (testAnnotation.isEmpty()) {
			return;
		}

		Optional<String> expectException = getExpectException(testAnnotation.get());
		// Because of the short-circuit, the statement scan runs only when an expected parameter
		// exists.
		if (expectException.isPresent() && hasAssertion(method)) {
			buildFinding(createMessage(expectException.get()),
					buildLocation().forEntity(testAnnotation.get())).createAndStore();
		}

	}

	/**
	 * Returns the text of the expected annotation parameter
	 */
	private static Optional<String> getExpectException(ShallowEntity annotation) {
		// The parameter list is taken from the tokens between the parentheses of the annotation's
		// own start tokens. It is then cut at each comma into single parameters.
		List<IToken> parameterList = TokenStreamUtils.tokensBetween(annotation.ownStartTokens(), ETokenType.LPAREN,
				ETokenType.RPAREN);

		List<List<IToken>> parameters = TokenStreamUtils.split(parameterList, ETokenType.COMMA);

		for (List<IToken> tokens : parameters) {
			// A parameter counts only when it starts with an identifier followed by = and that
			// identifier is exactly expected. For example, expected = IOException.class matches
			// but timeout = 100 does not.
			if (TokenStreamUtils.startsWith(tokens, ETokenType.IDENTIFIER, ETokenType.EQ) && tokens.getFirst()
					.getText()
					.equals("expected")) {
				// Token texts are joined with no separator, so expected = IOException.class
				// appears as expected=IOException.class in the message.
				return Optional.of(String.join("", tokens.stream().map(IToken::getText).toList()));

			}
		}

		return Optional.empty();
	}

	/** Returns whether any statement within the method contains an assertion */
	private static boolean hasAssertion(ShallowEntity method) {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(method.getChildren(),
				EShallowEntityType.STATEMENT);

		return statements.stream()
				.anyMatch(AvoidExceptionTestingViaJUnitTestCheck::containsAssertion);
	}

	/**
	 * Returns whether any identifier token in the statement start text starts with assert or
	 * Assert
	 */
	private static boolean containsAssertion(ShallowEntity statement) {

		// The match is a case-sensitive prefix test on identifiers only. assertEquals, assertThat
		// and Assertions all count, and so does any other identifier that starts with these
		// letters.
		Predicate<IToken> predicate = (token -> (token.getType() == ETokenType.IDENTIFIER) && (token.getText()
				.startsWith("assert")
				|| token.getText()
						.startsWith("Assert")));

		// Only the statement's own start tokens are scanned.
		return statement.ownStartTokens()
				.stream()
				.anyMatch(predicate);
	}

	/** Creates finding message */
	private static String createMessage(String code) {
		return "Do not use `%s` while having assertions in test method".formatted(code);
	}
}
