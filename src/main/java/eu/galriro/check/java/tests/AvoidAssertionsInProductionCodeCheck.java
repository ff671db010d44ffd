/*
 * Reports each assertion call found in statements of production code. The file's import statements
 * are read once to obtain statically imported assertion methods and imported assertion types.
 * These two sets are passed with every statement to LanguageFeatureParser, which returns the
 * tokens of the assertion calls, and each token becomes one finding placed at that token.
 */
package eu.galriro.check.java.tests;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;

/** No asserts in production code */
@Check(id = "java:S5960", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, target = ECheckTarget.PRODUCTION_CODE)
public class AvoidAssertionsInProductionCodeCheck extends CheckImplementationBase {
	
	private static final String FINDING_MESSAGE = "Remove this assertion from production code.";

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());
		List<ShallowEntity> importStatements = LanguageFeatureParser.JAVA.getImportStatements(ast);
		// Both sets depend only on the imports, so they are computed once per file rather than
		// once per statement.
		Set<String> staticImportedAssertionMethods = LanguageFeatureParser.JAVA.extractStaticImportedAssertions(importStatements);
		Set<String> importedAssertionTypes = LanguageFeatureParser.JAVA.extractImportedAssertionsTypes(importStatements);
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(ast, EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			analyzeMethodCalls(statement, importedAssertionTypes, staticImportedAssertionMethods);
		}
	}
	
	private void analyzeMethodCalls(ShallowEntity statement, Set<String> importedAssertionTypes, Set<String> staticImportedAssertionMethods) {
		for (IToken assertionCall : LanguageFeatureParser.JAVA.getAssertionCalls(statement, importedAssertionTypes, staticImportedAssertionMethods)) {
			// Each returned token gives its own finding, so a statement with two assertion calls
			// yields two findings at their own positions.
			buildFinding(FINDING_MESSAGE, buildLocation().forToken(assertionCall)).createAndStore();
		}
	}
}
