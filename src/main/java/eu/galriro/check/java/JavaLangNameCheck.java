package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.java.WildcardImportResolver;

import java.util.List;
import java.util.Set;

/**
 * Checks whether declared type names clash with a name from java.lang or
 * (unless allowed) from one of its sub-packages. The names of a package are
 * looked up via {@link WildcardImportResolver#getTypesInPackage(String)}.
 */
@Check(id = "cqse-java-lang-name", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class JavaLangNameCheck extends CheckImplementationBase {

	/** Check name, used as prefix of option names. */
	private static final String CHECK_NAME = "Type uses name from java.lang";

	/**
	 * Whether type names from sub-packages of java.lang are allowed.
	 */
	@CheckOption(name = CHECK_NAME + ": Allow names from sub-packages", description =

			"Determines whether class names from sub-packages of `java.lang` (e.g. `java.lang.reflect`) should be allowed or not.\n")
	private boolean allowSubPackages = false;

	/**
	 * Every type is visited, including nested ones, so nested type names are checked too.
	 */
	@Override
	public void execute() throws CheckException {
		// check all declared types
		List<ShallowEntity> types = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.TYPE);
		// Names are checked one after another, so each clashing type yields its own finding.
		for (ShallowEntity type : types) {
			processEntity(type);
		}
	}

	/**
	 * Processes an entity. Creates a finding if required.
	 */
	private void processEntity(ShallowEntity entity) {
		// anonymous classes are handled as types, but should be ignored for our
		// analysis
		if (entity.includedTokens().get(0).getType() != ETokenType.NEW) {
			// The bare simple name is compared, so a class named String in any package is
			// reported.
			String className = entity.getName();
			String clashingPackage = getClashingPackage(className);
			if (clashingPackage != null) {
				buildFinding("`%s` clashes with name from `%s`".formatted(className, clashingPackage),
						buildLocation().forEntityFirstLine(entity)).createAndStore();
			}
		}
	}

	/**
	 * Checks if a class name clashes with a java.lang or sub-package (if enabled)
	 * class name.
	 */
	private String getClashingPackage(String className) {
		// A clash with java.lang itself is reported even when names from sub-packages are allowed.
		if (WildcardImportResolver.getTypesInPackage("java.lang").contains(className)) {
			return "java.lang";
		} else if (!allowSubPackages) {
			// The first sub-package containing the name wins, so only one finding per type is made
			// even when several packages share the name.
			for (String packageName : WildcardImportResolver.getSubpackages("java.lang")) {
				Set<String> typeNamesInPackage = WildcardImportResolver.getTypesInPackage(packageName);
				if (typeNamesInPackage.contains(className)) {
					return packageName;
				}
			}
		}
		// Null means no clash, and in that case no finding is created.
		return null;
	}

}
