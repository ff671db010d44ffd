/*
 * Counts the import declarations of the whole file and raises a single file-level finding when
 * their number exceeds the configured maximum.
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
import java.util.Set;

/**
 * Counts the number of imports and raises a finding if the total number exceeds a limit. 
 *
 */
@Check(id = "cqse-number-of-imports", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NumberOfImportsCheck extends CheckImplementationBase {
	
	/** The maximum number of imports that are allowed. */
	@CheckOption(name = "Maximum number of imports", description = "The maximum number of imports that are allowed.")
	private int maximumNumberOfImports = 50;
	
	@Override
	public void execute() throws CheckException {
		// Only META entities whose subtype is exactly "import" are counted, so static imports,
		// which carry the subtype "static import", are left out.
		List<ShallowEntity> elements = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
				context.getAbstractSyntaxTree(getCodeViewOption()), Set.of(EShallowEntityType.META),
				Set.of("import"));

		// Strictly greater: with the default of 50, 50 imports pass and 51 give "Too many imports
		// (51/50)", located at the file as a whole rather than at any import line.
		if (elements.size() > maximumNumberOfImports) {
			buildFinding("Too many imports (" + elements.size() + "/" + maximumNumberOfImports + ")",
					buildLocation().forElement()).createAndStore();
		}
	}
}
