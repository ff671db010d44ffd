/*
 * Counts, for every type in the file's syntax tree, its direct child methods whose subtype is
 * "constructor", and reports the type at its first line when that count exceeds the configured
 * maximum.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.conqat.lib.commons.collections.CollectionUtils;

/**
 * Creates a CQSE Check that finds classes that have more constructors defined than a set threshold.
 *
 * This implementation requires AST construction during .execute()
 */
@Check(id = "cqse-number-of-constructors", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NumberOfConstructorsCheck extends CheckImplementationBase {

	/** The maximum number of constructors that are allowed. */
	@CheckOption(name = "Maximum number of constructors", description = "The maximum number of constructors that are allowed.")
	private int maximumNumberOfConstructors = 5;

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.TYPE);

		for (ShallowEntity type : types) {
			processEntity(type);
		}
	}

	private void processEntity(ShallowEntity typeEntity) {
		// Only direct children are filtered, so constructors of a nested type are not added to the
		// count of the enclosing type.
		int actualNumberOfConstructors = CollectionUtils.filter(typeEntity.getChildren(), child -> child.getType() == EShallowEntityType.METHOD
				&& "constructor"
						.equals(child.getSubtype()))
				.size();

		// Strictly greater: with the default of 5, a type with 5 constructors passes and one with
		// 6 gets "Too many constructors (6/5)"; a maximum of 0 flags any type that declares a
		// constructor.
		if (actualNumberOfConstructors > maximumNumberOfConstructors) {
			buildFinding("Too many constructors (" + actualNumberOfConstructors + "/" + maximumNumberOfConstructors + ")",
					buildLocation().forEntityFirstLine(typeEntity)).createAndStore();
		}
	}
}
