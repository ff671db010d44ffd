package eu.galriro.check.framework.typetracker.java;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableSet;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Resolves the type names used in a Java file to fully qualified names based on the package and import declarations
 * of the file: single-type imports, on-demand imports (types of platform packages are known through the
 * {@link WildcardImportResolver}, those of other packages are assumed to exist), the file's own package and
 * java.lang.
 */
public class JavaImportSensitiveTypeResolver {

	/** The implicitly imported package. */
	private static final String JAVA_LANG = "java.lang";

	/** The package of the file ("" for the default package). */
	private String packageName = "";

	/** The types imported by single-type imports by their simple names. */
	private final Map<String, String> singleTypeImports = new LinkedHashMap<>();

	/** The packages (or types) imported on demand. */
	private final Set<String> onDemandImports = new LinkedHashSet<>();

	/** The static imports as written (e.g. "org.junit.Assert.assertEquals" or "org.junit.Assert.*"). */
	private final Set<String> staticImports = new LinkedHashSet<>();

	/** Constructor for the root entity of a file (whose children are the package and import declarations). */
	public JavaImportSensitiveTypeResolver(ShallowEntity rootEntity) {
		for (ShallowEntity child : rootEntity.getChildren()) {
			// Only named meta entities declare the package and the imports.
			if (child.getType() != EShallowEntityType.META || child.getName() == null) {
				continue;
			}
			String name = child.getName();
			// A switch on a null string throws, so named meta entities must have a subtype.
			switch (child.getSubtype()) {
			case "package" -> packageName = name;
			case "static import" -> staticImports.add(name);
			case "import" -> {
				if (name.endsWith(".*")) {
					// "java.util.*" is stored as "java.util", and an on-demand import of a type,
					// e.g. "java.util.Map.*", as "java.util.Map".
					onDemandImports.add(name.substring(0, name.length() - 2));
				} else {
					// Keyed by simple name, so a later import of the same simple name replaces the
					// earlier one.
					singleTypeImports.put(simpleName(name), name);
				}
			}
			default -> {
				// other meta entities declare no imports
			}
			}
		}
	}

	/**
	 * Returns the fully qualified names of the imported types: those of the single-type imports and the types of the
	 * platform packages imported on demand.
	 */
	public Set<String> getFullyQualifiedTypeNames() {
		Set<String> names = new LinkedHashSet<>(singleTypeImports.values());
		for (String importedPackage : onDemandImports) {
			// An on-demand package whose types the WildcardImportResolver does not know adds
			// nothing here.
			WildcardImportResolver.getTypesInPackage(importedPackage)
					.forEach(typeName -> names.add(importedPackage + "." + typeName));
		}
		return names;
	}

	/**
	 * Returns the fully qualified names the (possibly qualified) type name may stand for. A name whose first part is
	 * imported by a single-type import or starts in lower case (a package) has one meaning. Otherwise the first part
	 * may be a type of the file's package, of a package imported on demand or of java.lang.
	 */
	public PossibleTypeNames getPossibleFullyQualifiedTypeNames(String typeName) {
		// E.g. "java.util.List<String>[]" becomes "java.util.List" and "String..." becomes
		// "String".
		String name = stripTypeArgumentsAndDimensions(typeName);
		int dot = name.indexOf('.');
		String first = dot == -1 ? name : name.substring(0, dot);
		// The rest keeps its leading dot, so "Map.Entry" splits into "Map" and ".Entry".
		String rest = dot == -1 ? "" : name.substring(dot);
		Set<String> names = new LinkedHashSet<>();
		// A single-type import shadows all other meanings, as in Java's scoping.
		if (singleTypeImports.containsKey(first)) {
			names.add(singleTypeImports.get(first) + rest);
		} else if (first.isEmpty() || Character.isLowerCase(first.charAt(0))) {
			names.add(name);
		} else {
			// The file's own package comes first because it is the most likely meaning.
			names.add(qualify(packageName, first) + rest);
			for (String importedPackage : onDemandImports) {
				Set<String> knownTypes = WildcardImportResolver.getTypesInPackage(importedPackage);
				// An empty set means the package is unknown, so the type is assumed to exist
				// there.
				if (knownTypes.isEmpty() || knownTypes.contains(first)) {
					names.add(importedPackage + "." + first + rest);
				}
			}
			// java.lang is added last and only for types known to exist there.
			if (WildcardImportResolver.getTypesInPackage(JAVA_LANG).contains(first)) {
				names.add(JAVA_LANG + "." + first + rest);
			}
		}
		return new PossibleTypeNames(CollectionUtils.asUnmodifiable(names));
	}

	/** Returns the static imports as written (e.g. "org.junit.Assert.assertEquals" or "org.junit.Assert.*"). */
	public Set<String> getStaticImports() {
		return staticImports;
	}

	/**
	 * Returns whether the type with the given fully qualified name is imported by a (non-static) single-type import
	 * or an on-demand import of its package or enclosing type.
	 */
	public boolean isImported(String fullyQualifiedTypeName) {
		int dot = fullyQualifiedTypeName.lastIndexOf('.');
		// The part before the last dot is checked, so "java.util.Map.Entry" counts as imported by
		// "java.util.Map.*". java.lang and the file's own package are not counted.
		return singleTypeImports.containsValue(fullyQualifiedTypeName)
				|| (dot > 0 && onDemandImports.contains(fullyQualifiedTypeName.substring(0, dot)));
	}

	/** Returns the name with the given qualifier ("" for none). */
	private static String qualify(String qualifier, String name) {
		if (qualifier.isEmpty()) {
			return name;
		}
		return qualifier + "." + name;
	}

	/** Returns the last part of a qualified name. */
	private static String simpleName(String qualifiedName) {
		// A name without a dot is returned whole, since lastIndexOf gives -1.
		return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
	}

	/** Removes type arguments, array dimensions and whitespace from a type name. */
	private static String stripTypeArgumentsAndDimensions(String typeName) {
		return typeName.replaceAll("<.*>|\\[]|\\.\\.\\.|\\s", "");
	}

	/** The fully qualified names a type name may stand for, in the order of their likelihood. */
	public static final class PossibleTypeNames {

		/** The names. */
		private final UnmodifiableSet<String> names;

		/** Constructor. */
		private PossibleTypeNames(UnmodifiableSet<String> names) {
			this.names = names;
		}

		/** Returns the names as a set. */
		public UnmodifiableSet<String> toSet() {
			return names;
		}
	}
}
