/*
 * Reports methods that have more than one test annotation. execute lists the method entities of
 * the syntax tree. For each one, handleMethod counts the annotations that the Java feature parser
 * classifies as test annotations. If the count is above one, it creates a finding on the method's
 * first line.
 */
package eu.galriro.check.java.tests;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

/**
 * Detects when a method has more than one JUnit-compatible test annotation.
 */
@Check(id = "java:S5967", languages = { ELanguage.JAVA }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class JUnitCompatibleAnnotationsCheck extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());

		ShallowEntityTraversalUtils.listEntitiesOfType(ast, EShallowEntityType.METHOD)
				.forEach(this::handleMethod);
	}

	/** Checks whether the method has more than one JUnit-compatible test annotation */
	private void handleMethod(ShallowEntity method) {
		// Every classified annotation is counted, including repeats, so two test annotations give
		// a count of 2 and a finding, while a single one gives 1 and none.
		long numberOfTestAnnotations = LanguageFeatureParser.JAVA.getAnnotations(method)
				.stream()
				.filter(annotation -> LanguageFeatureParser.JAVA
						.isTestAnnotation(annotation))
				.count();

		if (numberOfTestAnnotations > 1) {
			buildFinding(createMessage(method), buildLocation().forEntityFirstLine(method))
					.createAndStore();
		}
	}

	/** Creates finding message */
	private static String createMessage(ShallowEntity method) {
		// The method name is placed between backticks in the message.
		return "Remove one of the conflicting test annotations from `%s`"
				.formatted(method.getName());
	}

}
