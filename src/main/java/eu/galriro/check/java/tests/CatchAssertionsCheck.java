/*
 * Reports assertion calls inside a try block when its catch clause catches an assertion-related
 * error type without referring to the caught variable in the catch body. execute reads the
 * statically imported assertion methods and the imported assertion types from the import
 * statements. It then passes each catch statement found inside methods to processCatch. There, the
 * caught type names are split at the multi-catch operator, intersected with EXCEPTION_NAMES, and
 * checked for use of the caught variable. Only then is the matching try statement searched for
 * assertion calls, and each call produces its own finding.
 */
package eu.galriro.check.java.tests;

import eu.galriro.check.clike.CatchExceptionCheckBase;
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
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableList;
import org.conqat.lib.commons.collections.UnmodifiableSet;
import org.jspecify.annotations.Nullable;

/**
 * Finds assertion calls inside try blocks whose catch block catches an AssertionError without
 * using the caught instance
 */
@Check(id = "java:S5779", languages = {
		ELanguage.JAVA }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CatchAssertionsCheck extends CheckImplementationBase {

	// Built once when the class is loaded and shared by all runs. It holds both simple and fully
	// qualified names because caught types are compared by their literal token text.
	private static final Set<String> EXCEPTION_NAMES = getExceptionNames();

	private static UnmodifiableSet<String> getExceptionNames() {
		// Starts from the names the parser generates for AssertionError, Throwable and Error, so
		// catching any of them counts as catching assertion failures.
		Set<String> names = new HashSet<>(LanguageFeatureParser.JAVA.generateExceptionNamesSet(
				AssertionError.class, Throwable.class, Error.class));

		names.add("AssertionFailedError"); // Works in both JUnits on Java files independent of
											// import
		names.add("junit.framework.AssertionFailedError");
		names.add("org.opentest4j.AssertionFailedError");

		names.add("MultipleFailuresError");
		names.add("org.opentest4j.MultipleFailuresError");

		names.add("org.assertj.core.api.AssertionError");
		return UnmodifiableSet.of(names);
	}

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());

		List<ShallowEntity> importStatements = LanguageFeatureParser.JAVA
				.getImportStatements(ast);
		Set<String> staticImportedAssertionMethods = LanguageFeatureParser.JAVA.extractStaticImportedAssertions(importStatements);
		Set<String> importedAssertionTypes = LanguageFeatureParser.JAVA.extractImportedAssertionsTypes(importStatements);

		// The syntax tree is requested again rather than reusing ast. Statements are collected
		// inside methods, and the always-true filter accepts every method.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.findNestedEntities(context.getAbstractSyntaxTree(getCodeViewOption()),
						EShallowEntityType.METHOD, entity -> true, EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			// Only statements whose subtype is catch are processed. All other statements are
			// passed over.
			if ("catch".equals(statement.getSubtype())) {
				processCatch(statement, importedAssertionTypes, staticImportedAssertionMethods);
			}
		}
	}

	private void processCatch(ShallowEntity entity, Set<String> importedAssertionTypes,
			Set<String> staticImportedAssertionMethods) {
		// The caught types and the variable lie between the parentheses, for example
		// AssertionError | IOException e.
		List<IToken> catchArgumentTokens = TokenStreamUtils.tokensBetween(entity.ownStartTokens(),
				ETokenType.LPAREN, ETokenType.RPAREN);
		Set<String> exceptionNames = getExceptionClassNames(catchArgumentTokens);

		createFindingForException(exceptionNames, entity, importedAssertionTypes, staticImportedAssertionMethods);
	}

	private static Set<String> getExceptionClassNames(List<IToken> catchArgumentTokens) {
		Set<String> exceptionNames = new HashSet<>();
		int numberOfTokens = catchArgumentTokens.size();

		// An empty parameter list gives an empty set, which never intersects EXCEPTION_NAMES and
		// so never leads to a finding.
		if (numberOfTokens == 0) {
			return exceptionNames;
		}

		int currentIndex = 0;

		do {
			// A result of -1 means no type name was found from currentIndex, which ends the scan
			// with the names gathered so far.
			int endOfClassName = CatchExceptionCheckBase.findLastTokenIndexOfClassName(catchArgumentTokens,
					currentIndex);
			if (endOfClassName == -1) {
				return exceptionNames;
			}

			// subList excludes its end index, so +1 keeps the last token of the name.
			List<IToken> typeTokens = catchArgumentTokens.subList(currentIndex, endOfClassName + 1);

			// Tokens are joined with their dots, so org.opentest4j.AssertionFailedError keeps its
			// qualified form and can match the qualified entries.
			String className = TokenStreamTextUtils.concatTokenTexts(typeTokens);
			exceptionNames.add(className);

			if (numberOfTokens <= endOfClassName + 1) {
				return exceptionNames;
			}

			// Only a multi-catch | continues the loop. The variable name or any other token ends
			// it.
			if (catchArgumentTokens.get(endOfClassName + 1).getType() != ETokenType.OR) {
				return exceptionNames;
			}

			// Skips the | token. For A | B e, A ends at index 0 and | is at index 1, so the next
			// name starts at 2. B then ends at 2, and e at 3 is not |, so the result is {A, B}.
			currentIndex = endOfClassName + 2;
		} while (currentIndex < numberOfTokens);

		return exceptionNames;
	}

	private void createFindingForException(Set<String> classNames, ShallowEntity catchEntity,
			Set<String> importedAssertionTypes, Set<String> staticImportedAssertionMethods) {
		// If catch doesn't use any of the exception names return
		if (CollectionUtils.intersectionSet(classNames, EXCEPTION_NAMES).isEmpty()) {
			return;
		}

		// If the catch body uses the caught exception instance, return
		if (isExceptionInstanceUsed(catchEntity)) {
			return;
		}

		createFindingForAssertionCallsInTryStatement(catchEntity, importedAssertionTypes, staticImportedAssertionMethods);

	}

	private static boolean isExceptionInstanceUsed(ShallowEntity catchEntity) {
		IToken exceptionIdentifier = getExceptionInstance(catchEntity);
		// Returning true makes createFindingForException stop, so a catch with no recognizable
		// variable produces no finding.
		if (exceptionIdentifier == null) {
			return true; // if no exception instance is found, it is treated as used.
		}

		List<IToken> catchBody = getCatchBody(catchEntity);

		// The variable is looked up by its text among identifier tokens only. Any identifier with
		// the same text in the body counts as a use.
		IToken tokenByTypeAndText = TokenStreamUtils.getTokenByTypeAndText(catchBody, exceptionIdentifier.getText(),
				Set.of(ETokenType.IDENTIFIER));

		return tokenByTypeAndText != null;
	}

	private static @Nullable IToken getExceptionInstance(ShallowEntity catchEntity) {
		UnmodifiableList<IToken> catchTokens = catchEntity.ownStartTokens();

		// Searches for <catch> ( ... <identifier> )
		TokenPattern exceptionInstancePattern = new TokenPattern()
				.sequence(ETokenType.CATCH, ETokenType.LPAREN)
				.skipTo(new TokenPattern()
						.sequence(ETokenType.IDENTIFIER, ETokenType.RPAREN))
				.group(0);

		// The pattern looks for an identifier directly before the closing parenthesis after catch
		// (, as in catch (AssertionError e). The first token of group 0 is taken as the variable.
		TokenPatternMatch firstMatch = exceptionInstancePattern.findFirstMatch(catchTokens);

		if (firstMatch == null) {
			return null;
		}

		return firstMatch.groupTokens(0).getFirst();
	}

	// Takes the included tokens from the first occurrence of the catch's last own start token up
	// to the end of the entity, and treats them as the catch body.
	private static List<IToken> getCatchBody(ShallowEntity catchEntity) {
		// returns the catch body
		return catchEntity.includedTokens()
				.subList(
						catchEntity.includedTokens()
								.indexOf(catchEntity.ownStartTokens().getLast()),
						catchEntity.includedTokens()
								.size());
	}

	private void createFindingForAssertionCallsInTryStatement(ShallowEntity catchEntity,
			Set<String> importedAssertionTypes, Set<String> staticImportedAssertionMethods) {
		
		ShallowEntity tryEntity = LanguageFeatureParser.JAVA.findTryStatement(catchEntity);
		// If the parser finds no try statement for this catch, nothing is reported.
		if (tryEntity == null) {
			return;
		}

		// Statements are collected starting from the try entity. Each one is searched for
		// assertion calls, recognized through the imported types and static imports gathered in
		// execute.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(List.of(tryEntity),
				EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			List<IToken> assertionCalls = LanguageFeatureParser.JAVA.getAssertionCalls(statement, importedAssertionTypes, staticImportedAssertionMethods);

			for (IToken assertionCall : assertionCalls) {
				// One finding is made per assertion call token, so a try block with three
				// assertion calls yields three findings.
				buildFinding("Don't throw assertions inside a try-catch catching an AssertionError.", buildLocation()
						.forToken(assertionCall))
								.createAndStore();
			}
		}
	}

}
