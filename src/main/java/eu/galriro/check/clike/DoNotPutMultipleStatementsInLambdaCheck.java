package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.List;

/**
 * Check that prevents putting multiple statements into a lambda.
 */
@Check(id = "cqse-do-not-put-multiple-statements-in-lambda", languages = { ELanguage.JAVA, ELanguage.JAVASCRIPT }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class DoNotPutMultipleStatementsInLambdaCheck extends CheckImplementationBase {

	/** Option for maximum number of Statements */
	@CheckOption(name = "Maximum statements in Lambda", description = "Maximum statement count in a Lambda")
	private int maxNumberOfAllowedStatements = 1;

	/** Option for nested Lambdas */
	@CheckOption(name = "Disallow nested Lambdas", description = "If enabled, create findings for nested lambdas regardless of the number of statements.")
	private boolean disallowNestedLambdas = true;

	/** The Finding message for too many statements inside a Lambda Block */
	// Note: Currently, this message will be reported for each Lambda entity in a
	// nested Lambda
	private static final String FINDING_MESSAGE = "Do not put more than %d statements inside a lambda";

	/** The Finding message for a nested Lambda */
	private static final String NESTED_LAMBDA_FINDING_MESSAGE = "Avoid nested lambda expression";

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {
			// Only lambda methods are processed; each nested lambda is also visited here as its
			// own method entity.
			if (ShallowParsingUtils.isLambdaMethod(method)) {
				processEntity(method);
			}
		}
	}

	/** Process a Lambda Method. Report a finding if it contains too many Statements */
	private void processEntity(ShallowEntity entity) {
		if (isMultiStatementLambda(entity)) {
			buildFinding(String.format(FINDING_MESSAGE, maxNumberOfAllowedStatements), buildLocation().forEntity(entity))
					.createAndStore();
		}
		// The nesting check runs even when no statement-count finding was made.
		checkNestedLambda(entity);
	}

	/** Whether the given Lambda contains more Statements than allowed */
	private boolean isMultiStatementLambda(ShallowEntity entity) {
		// Wrapper entities with a lambda subtype are descended through their first child until the
		// statement list is reached.
		while (entity.getSubtype().equals("lambda") || entity.getSubtype().equals("lambda expression")) {
			if (!entity.hasChildren()) {
				return false;
			}

			// With the default maximum of 1, a lambda with two children is reported.
			if (entity.getChildren().size() > maxNumberOfAllowedStatements) {
				return true;
			}

			// Only the first child is followed, so when a wrapper has a single child the count is
			// taken one level down.
			entity = entity.getChildren().get(0);
		}

		return entity.getChildren().size() > maxNumberOfAllowedStatements;
	}

	/** Report a finding on this Lambda method if it is nested */
	private void checkNestedLambda(ShallowEntity entity) {
		if (!disallowNestedLambdas) {
			return;
		}

		// The walk goes up to the nearest enclosing lambda and stops there, so each lambda yields
		// at most one nested finding.
		while (entity.getParent() != null) {
			if (ShallowParsingUtils.isLambdaMethod(entity.getParent())) {
				// The finding is placed on the enclosing lambda, so an outer lambda with several
				// nested lambdas gets several findings.
				buildFinding(NESTED_LAMBDA_FINDING_MESSAGE, buildLocation().forEntity(entity.getParent())).createAndStore();
				break;
			}
			entity = entity.getParent();
		}
	}

}
